/*
 * Holds one carrier's identity, capacity thresholds, route agencies and load figures as an
 * immutable value; the defaults give an open 40-ft container with warning, target and max at 65,
 * 70 and 75 CBM and no CBM rate.
 */
package com.ixvolix.cargo.core

data class ContainerInfo(
    val id: Int = 0,
    val code: String = "",
    val containerNumber: String = "",
    val carrierType: String = "container",
    val trackingNumber: String = "",
    val sizeFt: Int = 40,
    val warningCbm: Double = 65.0,
    val targetCbm: Double = 70.0,
    val maxCbm: Double = 75.0,
    val cbmRate: Double? = null,
    val color: String = "#057CAF",
    val symbol: String = "▲",
    val shippingDate: String = "",
    val originAgencyId: Int = 0,
    val destinationAgencyId: Int = 0,
    val status: String = "open",
    val loadedCbm: Double = 0.0,
    val remainingCbm: Double = 0.0,
    val occupancyPercent: Double = 0.0,
    val revenue: Double = 0.0,
    val effectiveRate: Double = 0.0
) {
    /**
     * Reads originAgencyId, never the destination agency.
     */
    val agencyId: Int get() = originAgencyId
    /**
     * Alias for color.
     */
    val containerColor: String get() = color
}
