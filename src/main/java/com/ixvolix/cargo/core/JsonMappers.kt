/*
 * Extension functions that turn org.json objects into the app's model classes. The small readers
 * (s, i, d, nd, ni, b) coerce numbers and numeric strings, and they fall back to empty, zero,
 * false or null rather than throwing. Each to* mapper builds its model from those readers, trying
 * alternate keys and filling in defaults when a value reads as blank or zero. toItem takes its
 * photo list from the caller, or gathers it with itemPhotoUrls when that list is empty. No state
 * is shared, so each call depends only on the object it is given.
 */
package com.ixvolix.cargo.core

import org.json.JSONArray
import org.json.JSONObject

// A literal "null" string is read as empty.
fun JSONObject.s(key: String): String {
    // optString turns non-string values into their text, so a numeric 12 comes back as "12".
    val value = optString(key, "")
    return if (value == "null") "" else value
}

/**
 * Numbers are truncated (3.9 gives 3) and strings must be whole integers ("3.5" gives 0). Missing
 * keys, nulls and booleans give 0, so 0 also means absent, and the mappers' takeIf { it > 0 }
 * fallbacks depend on that.
 */
fun JSONObject.i(key: String): Int {
    return when (val value = opt(key)) {
        is Number -> value.toInt()
        is String -> value.toIntOrNull() ?: 0
        else -> 0
    }
}

/**
 * A string such as "12.5" parses to 12.5, while an unparseable string, missing key or other type
 * gives 0.0.
 */
fun JSONObject.d(key: String): Double {
    return when (val value = opt(key)) {
        is Number -> value.toDouble()
        is String -> value.toDoubleOrNull() ?: 0.0
        else -> 0.0
    }
}

/**
 * Unlike d, this keeps absence apart from zero: a missing key, JSONObject.NULL or an unparseable
 * string gives null, while an explicit 0 stays 0.0.
 */
fun JSONObject.nd(key: String): Double? {
    val value = opt(key)
    return if (value == null || value == JSONObject.NULL) null else when (value) {
        is Number -> value.toDouble()
        is String -> value.toDoubleOrNull()
        else -> null
    }
}

/**
 * Integer form of nd, so an unassigned container_id or storage_location_id stays null instead of
 * becoming 0.
 */
fun JSONObject.ni(key: String): Int? {
    val value = opt(key)
    return if (value == null || value == JSONObject.NULL) null else when (value) {
        is Number -> value.toInt()
        is String -> value.toIntOrNull()
        else -> null
    }
}

/**
 * Numbers are truncated before the test, so 0.5 counts as false, and among strings only "1" and
 * any casing of "true" count as true ("yes" is false).
 */
fun JSONObject.b(key: String): Boolean {
    return when (val value = opt(key)) {
        is Boolean -> value
        is Number -> value.toInt() != 0
        is String -> value == "1" || value.equals("true", ignoreCase = true)
        else -> false
    }
}

/**
 * Entries that are not objects are dropped, so positions in the result can differ from positions
 * in the array.
 */
fun JSONArray.objects(): List<JSONObject> = (0 until length()).mapNotNull { optJSONObject(it) }

/**
 * Unlike s, no entry is blanked out here.
 */
fun JSONArray.strings(): List<String> = (0 until length()).map { optString(it) }

/**
 * The agency id comes from agency_id when it is positive, otherwise from the nested agency
 * object's id, otherwise 0. For example {"agency_id":0,"agency":{"id":7}} gives 7.
 */
fun JSONObject.toUser(): AmbUser = AmbUser(
    id = i("id"),
    name = s("name"),
    email = s("email"),
    role = s("role"),
    roleLabel = s("role_label"),
    jobTitle = s("job_title"),
    agencyId = i("agency_id").takeIf { it > 0 }
        ?: optJSONObject("agency")?.i("id")
        ?: 0,
    operationalArea = s("operational_area").ifBlank { "office" },
    branchScope = s("branch_scope").ifBlank { "assigned" },
    platforms = optJSONArray("platforms")?.strings()?.toSet() ?: emptySet(),
    permissions = optJSONArray("permissions")?.strings()?.toSet() ?: emptySet(),
    accountType = s("account_type"),
    profilePhotoUrl = s("profile_photo_url").ifBlank { s("avatar") },
    displayTitle = s("display_title").ifBlank { s("title") },
    customerNo = s("customer_no")
)

/**
 * A blank or missing currency becomes USD.
 */
fun JSONObject.toAgency(): Agency = Agency(
    id = i("id"),
    code = s("code"),
    name = s("name"),
    country = s("country"),
    city = s("city"),
    currency = s("currency").ifBlank { "USD" }
)

/**
 * The name falls back to name_en when name is blank.
 */
fun JSONObject.toCategory(): ItemCategory = ItemCategory(
    id = i("id"),
    name = s("name").ifBlank { s("name_en") }
)

/**
 * preferredLanguage defaults to "fr" when blank.
 */
fun JSONObject.toCustomer(): Customer = Customer(
    id = i("id"),
    customerNo = s("customer_no"),
    fullName = s("full_name"),
    phone = s("phone"),
    email = s("email"),
    address = s("address"),
    city = s("city"),
    country = s("country"),
    preferredLanguage = s("preferred_language").ifBlank { "fr" },
    shipmentCount = i("shipment_count"),
    createdAt = s("created_at"),
    updatedAt = s("updated_at")
)

/**
 * A size of zero or less becomes 40. loadedCbm uses occupied_cbm whenever loaded_cbm reads as
 * zero, so {"loaded_cbm":0,"occupied_cbm":12.5} gives 12.5. cbmRate stays null when absent.
 */
fun JSONObject.toContainerInfo(): ContainerInfo = ContainerInfo(
    id = i("id"),
    code = s("code"),
    containerNumber = s("container_number"),
    carrierType = s("carrier_type").ifBlank { "container" },
    trackingNumber = s("tracking_number"),
    sizeFt = i("size_ft").takeIf { it > 0 } ?: 40,
    warningCbm = d("warning_cbm"),
    targetCbm = d("target_cbm"),
    maxCbm = d("max_cbm"),
    cbmRate = nd("cbm_rate"),
    color = s("color").ifBlank { "#057CAF" },
    symbol = s("symbol").ifBlank { "▲" },
    shippingDate = s("shipping_date"),
    originAgencyId = i("origin_agency_id"),
    destinationAgencyId = i("destination_agency_id"),
    status = s("status"),
    loadedCbm = d("loaded_cbm").takeIf { it != 0.0 } ?: d("occupied_cbm"),
    remainingCbm = d("remaining_cbm"),
    occupancyPercent = d("occupancy_percent"),
    revenue = d("revenue"),
    effectiveRate = d("effective_rate")
)

/**
 * agencyId falls back to origin_agency_id. itemCount tries item_count, then the length of the
 * items array, then 0, so {"item_count":0,"items":[a,b,c]} gives 3. financialStatus defaults to
 * not_priced.
 */
fun JSONObject.toShipment(): Shipment = Shipment(
    id = i("id"),
    shipmentNo = s("shipment_no"),
    customerId = i("customer_id"),
    customerName = s("customer_name"),
    containerId = ni("container_id"),
    containerCode = s("container_code"),
    containerSymbol = s("container_symbol"),
    containerStatus = s("container_status"),
    carrierType = s("carrier_type"),
    senderName = s("sender_name"),
    senderPhone = s("sender_phone"),
    senderEmail = s("sender_email"),
    senderAddress = s("sender_address"),
    receiverName = s("receiver_name"),
    receiverPhone = s("receiver_phone"),
    receiverEmail = s("receiver_email"),
    receiverAddress = s("receiver_address"),
    originName = s("origin_name").ifBlank { s("origin") },
    destinationName = s("destination_name").ifBlank { s("destination") },
    agencyId = i("agency_id").takeIf { it > 0 } ?: i("origin_agency_id"),
    destinationAgencyId = i("destination_agency_id"),
    containerColor = s("container_color").ifBlank { s("color") },
    itemCount = i("item_count").takeIf { it > 0 } ?: optJSONArray("items")?.length() ?: 0,
    status = s("status"),
    operationalStatus = s("operational_status").ifBlank { s("status") },
    financialStatus = s("financial_status").ifBlank { "not_priced" },
    totalCbm = d("total_cbm"),
    totalWeight = d("total_weight"),
    quoteAmount = nd("quote_amount"),
    quoteCurrency = s("quote_currency").ifBlank { "USD" },
    receivingCompletedAt = s("receiving_completed_at"),
    completedAt = s("completed_at"),
    updatedAt = s("updated_at"),
    createdAt = s("created_at")
)

// Collects distinct photo URLs from strings, nested objects and arrays under the known keys.
fun JSONObject.itemPhotoUrls(): List<String> {
    // The list keeps first-seen order, and the contains check keeps duplicates out.
    val urls = mutableListOf<String>()

    fun addUrl(raw: String) {
        val normalized = raw.trim()
        // Trimming comes first, so " a.jpg" and "a.jpg" count as the same entry, and a literal
        // "null" is skipped.
        if (normalized.isNotBlank() && normalized != "null" && !urls.contains(normalized)) {
            urls += normalized
        }
    }

    fun extract(value: Any?) {
        when (value) {
            is String -> addUrl(value)
            is JSONObject -> {
                // Only the first non-blank key in this order is taken from an object, so
                // {"path":"p","url":"u"} yields "u".
                listOf("url", "photo_url", "image_url", "file_url", "full_url", "path", "src", "image", "photo", "photo_path", "image_path")
                    .firstNotNullOfOrNull { key -> value.s(key).takeIf { it.isNotBlank() } }
                    ?.let(::addUrl)
            }
            is JSONArray -> for (index in 0 until value.length()) extract(value.opt(index))
        }
    }

    // Keys are scanned in this order, so URLs under photos come before those under image. Numbers
    // or booleans under these keys match no branch in extract and are ignored.
    listOf("photos", "images", "photo_urls", "image_urls", "photo", "photo_url", "image_url", "image").forEach { key ->
        if (has(key)) extract(opt(key))
    }
    return urls
}

/**
 * A non-empty photos argument wins, and an empty one falls back to scanning this object. quantity
 * defaults to 1. When weight_tonnes reads as zero it is derived from kilograms, so weight_kg 2500
 * gives 2.5.
 */
fun JSONObject.toItem(photos: List<String> = emptyList()): ShipmentItem = ShipmentItem(
    id = i("id"),
    shipmentId = i("shipment_id"),
    itemCode = s("item_code"),
    barcode = s("barcode"),
    categoryId = i("category_id"),
    categoryName = s("category_name").ifBlank { s("category") },
    itemType = s("item_type").ifBlank { s("type") },
    description = s("description"),
    quantity = i("quantity").takeIf { it > 0 } ?: 1,
    lengthCm = d("length_cm"),
    widthCm = d("width_cm"),
    heightCm = d("height_cm"),
    cbm = d("cbm"),
    cbmRate = d("cbm_rate"),
    unitPrice = d("unit_price"),
    salePrice = d("sale_price"),
    weightKg = d("weight_kg"),
    weightTonnes = d("weight_tonnes").takeIf { it != 0.0 } ?: (d("weight_kg") / 1000.0),
    carMake = s("car_make").ifBlank { s("make") },
    carYear = i("car_year").takeIf { it > 0 } ?: i("year"),
    carColor = s("car_color").ifBlank { s("color") },
    containerId = ni("container_id"),
    storageLocationId = ni("storage_location_id"),
    storageLabel = s("storage_label"),
    status = s("status"),
    photos = photos.ifEmpty { itemPhotoUrls() },
    createdAt = s("created_at"),
    updatedAt = s("updated_at")
)

/**
 * Currency defaults to USD, while the amounts read as 0.0 when missing.
 */
fun JSONObject.toInvoice(): Invoice = Invoice(
    id = i("id"),
    invoiceNo = s("invoice_no"),
    shipmentId = i("shipment_id"),
    status = s("status"),
    rateSnapshot = d("rate_snapshot"),
    subtotal = d("subtotal"),
    fees = d("fees"),
    taxes = d("taxes"),
    total = d("total"),
    paidAmount = d("paid_amount"),
    balance = d("balance"),
    currency = s("currency").ifBlank { "USD" },
    issuedAt = s("issued_at"),
    invoiceType = s("invoice_type")
)

/**
 * amount reads as 0.0 when missing or unparseable.
 */
fun JSONObject.toPayment(): Payment = Payment(
    id = i("id"),
    paymentNo = s("payment_no"),
    invoiceId = i("invoice_id"),
    shipmentId = i("shipment_id"),
    amount = d("amount"),
    currency = s("currency").ifBlank { "USD" },
    method = s("method"),
    notes = s("notes"),
    paidAt = s("paid_at")
)

/**
 * Each total tries its primary key first and switches to the alternate only when the primary reads
 * as zero. For example {"paid":0,"paid_amount":40} gives paid 40.
 */
fun JSONObject.toFinancials(): Financials = Financials(
    invoiceTotal = d("invoice_total").takeIf { it != 0.0 } ?: d("total"),
    paid = d("paid").takeIf { it != 0.0 } ?: d("paid_amount"),
    balance = d("balance"),
    currency = s("currency").ifBlank { "USD" }
)

/**
 * ready goes through b, so true, 1, "1" and "TRUE" all mark the shipment ready.
 */
fun JSONObject.toDeliveryState(): DeliveryState = DeliveryState(
    ready = b("ready"),
    reason = s("reason"),
    balance = d("balance")
)

/**
 * Missing ids read as 0 and missing labels as empty strings.
 */
fun JSONObject.toStorageLocation(): StorageLocation = StorageLocation(
    id = i("id"),
    agencyId = i("agency_id"),
    zone = s("zone"),
    rack = s("rack"),
    level = s("level"),
    label = s("label")
)

/**
 * The name falls back to label when name is blank.
 */
fun JSONObject.toCbmRate(): CbmRate = CbmRate(
    id = i("id"),
    name = s("name").ifBlank { s("label") },
    rate = d("rate"),
    currency = s("currency").ifBlank { "USD" },
    effectiveFrom = s("effective_from")
)

/**
 * Origin, destination and operational status use the same fallbacks as toShipment, but itemCount
 * here has no items-array fallback.
 */
fun JSONObject.toPublicTrackingResult(): PublicTrackingResult =
    PublicTrackingResult(
        shipmentNo = s("shipment_no"),
        status = s("status"),
        operationalStatus = s("operational_status").ifBlank { s("status") },
        origin = s("origin_name").ifBlank { s("origin") },
        destination = s("destination_name").ifBlank { s("destination") },
        containerCode = s("container_code"),
        containerSymbol = s("container_symbol"),
        itemCount = i("item_count"),
        totalCbm = d("total_cbm"),
        updatedAt = s("updated_at")
    )
