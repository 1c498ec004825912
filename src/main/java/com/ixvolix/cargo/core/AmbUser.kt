/*
 * Immutable user profile record whose fields all have defaults, so partially filled sources still
 * yield a complete value.
 */
package com.ixvolix.cargo.core

/**
 * Platforms and permissions default to empty sets, so a user built without them grants nothing.
 */
data class AmbUser(
    val id: Int = 0,
    val name: String = "",
    val email: String = "",
    val role: String = "",
    val roleLabel: String = "",
    val jobTitle: String = "",
    val agencyId: Int = 0,
    val operationalArea: String = "office",
    val branchScope: String = "assigned",
    val platforms: Set<String> = emptySet(),
    val permissions: Set<String> = emptySet(),
    val accountType: String = "",
    val profilePhotoUrl: String = "",
    val displayTitle: String = "",
    val customerNo: String = ""
)
