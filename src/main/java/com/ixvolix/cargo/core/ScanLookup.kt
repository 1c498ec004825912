/*
 * Bundles what a scan lookup returns; every field has a default, so callers may omit any.
 */
package com.ixvolix.cargo.core

data class ScanLookup(
  val type: String = "",
  val item: ShipmentItem? = null,
  val shipment: Shipment? = null,
  val photos: List<String> = emptyList(),
  val financials: Financials = Financials()
)
