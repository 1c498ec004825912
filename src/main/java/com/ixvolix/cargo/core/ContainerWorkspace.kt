/*
 * Bundles one container with its shipments and package items; manifestUrl may be omitted.
 */
package com.ixvolix.cargo.core

data class ContainerWorkspace(
    val container: ContainerInfo,
    val shipments: List<Shipment>,
    val packages: List<ShipmentItem>,
    val manifestUrl: String = ""
)
