/*
 * Turns each stored response body into JSON, picks a branch by its path, and rebuilds cache
 * entries through rememberData or updates single fields of cachedDashboardHome. Each branch
 * changes only its own fields through copy. So containers, shipments, stats and agencies build up
 * from separate entries, in list order. A branch that ends early with return@runCatching drops
 * only its own entry.
 */
package com.ixvolix.cargo.core

import org.json.JSONObject

// Rebuilds the in-memory caches from previously stored warehouse responses; entries that fail to parse are skipped.
internal suspend fun AmbCargoRepository.restorePreviouslyViewedData(entries: List<WarehouseResponseStore.Entry>) {
    // Each entry runs in its own runCatching, so an exception or an early return for one entry
    // does not stop the entries after it.
    entries.forEach { entry ->
        runCatching {
            val json = JSONObject(entry.body)
            // Branches are tested top to bottom and the first match wins. A path that matches no
            // branch is ignored. Exact paths such as "containers" never match the prefix branches,
            // because those need the slash.
            when {
                entry.path == "containers" -> {
                    val containers = json.optJSONArray("containers")?.objects()?.map { it.toContainerInfo() }.orEmpty()
                    rememberData("containers", containers)
                    cachedDashboardHome = cachedDashboardHome.copy(containers = containers)
                }

                // substringAfter takes everything after the first slash. "containers/12" gives 12,
                // but "containers/12/packages" gives "12/packages", which fails toIntOrNull and
                // matches no branch.
                entry.path.startsWith("containers/") && entry.path.substringAfter('/').toIntOrNull() != null -> {
                    val id = entry.path.substringAfter('/').toInt()
                    // Without a "container" object this entry caches nothing, not even its
                    // shipments or packages.
                    val container = json.optJSONObject("container")?.toContainerInfo() ?: return@runCatching
                    val metrics = json.optJSONObject("metrics")
                    val containerWithMetrics = if (metrics == null) container else container.copy(
                        loadedCbm = (metrics.d("loaded_cbm").takeIf { it != 0.0 } ?: metrics.d("occupied_cbm")),
                        remainingCbm = metrics.d("remaining_cbm"),
                        occupancyPercent = metrics.d("occupancy_percent"),
                        revenue = metrics.d("revenue"),
                        effectiveRate = metrics.d("effective_rate")
                    )
                    val shipments = json.optJSONArray("shipments")?.objects()?.map { it.toShipment() }.orEmpty()
                    // The same container-with-metrics and shipment list are stored under two keys:
                    // the pair here and the workspace below.
                    rememberData("container:$id", containerWithMetrics to shipments)
                    val items = json.optJSONArray("packages")?.objects()?.map { it.toItem() }.orEmpty()
                    rememberData("container-workspace:$id", ContainerWorkspace(
                        container = containerWithMetrics,
                        shipments = shipments,
                        packages = items,
                        manifestUrl = json.optString("manifest_url")
                    ))
                }

                entry.path == "customers" -> {
                    val customers = json.optJSONArray("customers")?.objects()?.map { it.toCustomer() }.orEmpty()
                    // Lists whose key contains "q=" are search results and are not cached. Only
                    // the plain list is stored, under "customers:".
                    if (!entry.key.contains("q=")) rememberData("customers:", customers)
                }

                entry.path.startsWith("customers/") && entry.path.substringAfter('/').toIntOrNull() != null -> {
                    val id = entry.path.substringAfter('/').toInt()
                    val customer = json.optJSONObject("customer")?.toCustomer() ?: return@runCatching
                    val shipments = json.optJSONArray("shipments")?.objects()?.map { it.toShipment() }.orEmpty()
                    rememberData("customer:$id", customer to shipments)
                }

                entry.path == "shipments" -> {
                    val shipments = json.optJSONArray("shipments")?.objects()?.map { it.toShipment() }.orEmpty()
                    when {
                        // receiving_only=1 is checked first, so a key holding both it and "q="
                        // still lands in "shipments::true". Only the plain list of all shipments
                        // also feeds the dashboard. Other searched lists are dropped.
                        entry.key.contains("receiving_only=1") -> rememberData("shipments::true", shipments)
                        !entry.key.contains("q=") -> {
                            rememberData("shipments::false", shipments)
                            cachedDashboardHome = cachedDashboardHome.copy(shipments = shipments)
                        }
                    }
                }

                entry.path.startsWith("shipments/") && entry.path.substringAfter('/').toIntOrNull() != null -> {
                    val id = entry.path.substringAfter('/').toInt()
                    val shipment = json.optJSONObject("shipment")?.toShipment() ?: return@runCatching
                    rememberData("shipment:$id", ShipmentDetail(
                        shipment = shipment,
                        items = json.optJSONArray("items")?.objects()?.map { it.toItem() }.orEmpty(),
                        invoices = json.optJSONArray("invoices")?.objects()?.map { it.toInvoice() }.orEmpty(),
                        payments = json.optJSONArray("payments")?.objects()?.map { it.toPayment() }.orEmpty(),
                        financials = json.optJSONObject("financials")?.toFinancials() ?: Financials(),
                        deliveryState = json.optJSONObject("delivery_state")?.toDeliveryState() ?: DeliveryState(),
                        manifestUrl = json.optString("manifest_url")
                    ))
                }

                entry.path == "receiving/recent" -> {
                    // A blank customer name becomes "Customer". After mapping, only the first
                    // three rows are kept.
                    val rows = json.optJSONArray("packages")?.objects()?.map {
                        RecentReceivedPackage(
                            id = it.optInt("id"),
                            shipmentId = it.optInt("shipment_id"),
                            customerName = it.optString("customer_name").ifBlank { "Customer" },
                            receivedAt = it.optString("received_at"),
                            photoUrl = it.optString("photo_url")
                        )
                    }.orEmpty().take(3)
                    rememberData("recentReceiving", rows)
                }

                entry.path == "dashboard" -> {
                    // A missing "stats" object is read as an empty JSONObject, so the dashboard
                    // stats are still replaced instead of the entry being skipped.
                    val statsObj = json.optJSONObject("stats") ?: JSONObject()
                    cachedDashboardHome = cachedDashboardHome.copy(stats = DashboardStats(
                        shipmentsToday = statsObj.i("shipments_today"),
                        cbmToday = statsObj.d("cbm_today"),
                        paymentsToday = statsObj.d("payments_today"),
                        outstanding = statsObj.d("outstanding"),
                        storageItems = statsObj.i("storage_items")
                    ))
                }

                entry.path == "agencies" -> cachedDashboardHome = cachedDashboardHome.copy(agencies = json.optJSONArray("agencies")?.objects()?.map { it.toAgency() }.orEmpty())
                entry.path == "storage/locations" -> rememberData("storageLocations", json.optJSONArray("locations")?.objects()?.map { it.toStorageLocation() }.orEmpty())
                // The exact path "my/shipments" is tested before the prefixed detail branch below.
                entry.path == "my/shipments" -> rememberData("myShipments", json.optJSONArray("shipments")?.objects()?.map { it.toShipment() }.orEmpty())
                // This branch uses substringAfterLast, so "my/shipments/7" gives 7. A deeper path
                // whose last segment is not a number matches no branch.
                entry.path.startsWith("my/shipments/") && entry.path.substringAfterLast('/').toIntOrNull() != null -> {
                    val id = entry.path.substringAfterLast('/').toInt()
                    val shipment = json.optJSONObject("shipment")?.toShipment() ?: return@runCatching
                    // This builds the same ShipmentDetail as the "shipments/" branch, but under
                    // the "myShipment:" key. Missing financials or delivery_state objects become
                    // default-constructed values, so the entry is still cached.
                    rememberData("myShipment:$id", ShipmentDetail(
                        shipment = shipment,
                        items = json.optJSONArray("items")?.objects()?.map { it.toItem() }.orEmpty(),
                        invoices = json.optJSONArray("invoices")?.objects()?.map { it.toInvoice() }.orEmpty(),
                        payments = json.optJSONArray("payments")?.objects()?.map { it.toPayment() }.orEmpty(),
                        financials = json.optJSONObject("financials")?.toFinancials() ?: Financials(),
                        deliveryState = json.optJSONObject("delivery_state")?.toDeliveryState() ?: DeliveryState(),
                        manifestUrl = json.optString("manifest_url")
                    ))
                }
            }
        }
    }
}
