/*
 * Immutable value grouping a date, agency, closed flag, review counts and receiving rows.
 */
package com.ixvolix.cargo.core

data class DailyReceivingSnapshot(
    val date: String,
    val agencyId: Int,
    val closed: Boolean,
    val reviewed: Int,
    val total: Int,
    val lateCount: Int,
    val rows: List<DailyReceivingRow>
)
