package com.ixvolix.cargo.core

data class DashboardHomeCache(
    val stats: DashboardStats? = null,
    val shipments: List<Shipment> = emptyList(),
    val containers: List<ContainerInfo> = emptyList(),
    val agencies: List<Agency> = emptyList(),
    val containerShipments: Map<Int, List<Shipment>> = emptyMap(),
    val fetchedAtMillis: Long = 0L
) {
    /**
     * Agencies, containerShipments and fetchedAtMillis are ignored, so an agencies-only cache reports no
     * content.
     */
    val hasContent: Boolean
        get() = stats != null || shipments.isNotEmpty() || containers.isNotEmpty()
}
