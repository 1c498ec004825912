/*
 * Maps the response's "packages" array to the first three RecentReceivedPackage values at most,
 * giving an empty list when that array is absent.
 */
package com.ixvolix.cargo.core

internal fun recentReceivedItems(response: ApiResponse): List<RecentReceivedPackage> =
  response.json.optJSONArray("packages")
    ?.objects()
    ?.map {
      // Absent fields become 0 or an empty string via optInt and optString; only a blank customer
      // name is replaced.
      RecentReceivedPackage(
        id = it.optInt("id"),
        shipmentId = it.optInt("shipment_id"),
        customerName = it.optString("customer_name").ifBlank { "Customer" },
        receivedAt = it.optString("received_at"),
        photoUrl = it.optString("photo_url"),
      )
    }
    .orEmpty()
    .take(3)
