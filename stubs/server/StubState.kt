/*
 * Keeps freight records (users, customers, shipments, items, containers, invoices, payments and
 * more) in memory, in insertion-ordered maps keyed by id, and fills them from seed() when
 * constructed and again after reset(). reset() first clears every map, list and id counter, so ids
 * restart from 1. New records take their ids from nextId, which keeps one counter per kind, and
 * the add functions derive display numbers from those ids; item codes instead count the items the
 * shipment already has. Paid amounts, balances, shipment volumes and container metrics are
 * recomputed from the stored records on each call, and the JSON functions embed those results in
 * snake_case objects. Only reset and issueToken are synchronized; the other reads and writes take
 * no lock.
 */
package cargostub

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

// The stand-in's data, held in memory: records, the seed, derived figures and their JSON shapes
// (the keys the app's mappers read). Tests read and change it through StubServer.state.

val TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
fun now(): String = LocalDateTime.now().format(TIME)
fun today(): String = LocalDate.now().toString()

const val MEDIA = "https://media.example"
const val LOGO_HOST = "https://logo-host.example"
const val UPDATES = "https://updates.example"

data class User(
    val id: Int, var username: String, var password: String, var name: String, var email: String,
    var role: String, var roleLabel: String, var jobTitle: String, var agencyId: Int,
    var area: String, var scope: String, var permissions: List<String>,
    var accountType: String = "staff", var customerId: Int? = null, var phone: String = "",
)
data class Agency(val id: Int, val code: String, val name: String, val country: String, val city: String, val currency: String = "USD")
data class Category(val id: Int, val nameEn: String, val nameFr: String)
data class CbmRate(val id: Int, val name: String, val rate: Double, val currency: String, val effectiveFrom: String)
data class StorageLocation(val id: Int, val agencyId: Int, val zone: String, val rack: String, val level: String) {
    val label: String get() = "$zone-$rack-$level"
}
data class Customer(
    val id: Int, var customerNo: String, var fullName: String, var phone: String, var email: String,
    var address: String, var city: String, var country: String, var preferredLanguage: String,
    val createdAt: String = now(), var updatedAt: String = createdAt,
)
data class Shipment(
    val id: Int, val shipmentNo: String, var customerId: Int, var containerId: Int?,
    var senderName: String, var senderPhone: String, var senderEmail: String, var senderAddress: String,
    var receiverName: String, var receiverPhone: String, var receiverEmail: String, var receiverAddress: String,
    var originAgencyId: Int, var destinationAgencyId: Int, var status: String = "receiving",
    var quoteAmount: Double? = null, var quoteCurrency: String = "USD",
    var receivingCompletedAt: String = "", var completedAt: String = "",
    val createdAt: String = now(), var updatedAt: String = createdAt, val createdBy: Int = 0,
)
data class Photo(val id: Int, val url: String)
data class Item(
    val id: Int, val shipmentId: Int, val itemCode: String, var itemType: String, var description: String,
    var quantity: Int = 1, var categoryId: Int = 0, var lengthCm: Double = 0.0, var widthCm: Double = 0.0,
    var heightCm: Double = 0.0, var cbm: Double = 0.0, var weightKg: Double = 0.0, var weightTonnes: Double = 0.0,
    var carMake: String = "", var carYear: Int = 0, var carColor: String = "", var conditionNotes: String = "",
    var status: String = "received", var storageLocationId: Int? = null, var loadVerified: Boolean = false,
    val photos: MutableList<Photo> = mutableListOf(), var fastReceiving: Boolean = false,
    var receivedAt: String = now(), var createdAt: String = now(), var updatedAt: String = createdAt,
)
data class Container(
    val id: Int, var code: String, var containerNumber: String, var carrierType: String = "container",
    var sizeFt: Int = 40, var warningCbm: Double = 55.0, var targetCbm: Double = 60.0, var maxCbm: Double = 67.0,
    var cbmRate: Double? = null, var color: String = "#057CAF", var symbol: String = "▲", var shippingDate: String = "",
    var originAgencyId: Int = 1, var destinationAgencyId: Int = 2, var status: String = "open",
    var sealNumber: String = "", var closurePhotoUrl: String = "", var trackingNumber: String = "",
    val createdAt: String = now(), var updatedAt: String = createdAt,
)
data class Invoice(
    val id: Int, val invoiceNo: String, val shipmentId: Int, var rate: Double, var subtotal: Double,
    var fees: Double, var taxes: Double, var total: Double, var currency: String = "USD",
    var issuedAt: String = now(), val invoiceType: String = "final",
)
data class Payment(
    val id: Int, val paymentNo: String, val invoiceId: Int, val shipmentId: Int, val amount: Double,
    val currency: String, val method: String, val notes: String, val paidAt: String = now(), val receivedBy: Int = 0,
)
data class Delivery(
    val id: Int, val shipmentId: Int, val receiverName: String, val receiverIdType: String, val receiverIdNumber: String,
    val scannedCodes: List<String>, val missingCodes: List<String>, val missingReason: String, val directHandover: Boolean,
    val idPhotoUrl: String, val handoverPhotoUrl: String, val signatureUrl: String, val notes: String,
    val podUrl: String, val deliveredAt: String = now(), val deliveredBy: Int = 0,
)
data class StorageMove(val itemId: Int, val locationId: Int, val notes: String, val at: String = now(), val by: Int = 0)
data class DailyDay(val date: String, var closed: Boolean = false, var closedAt: String = "", var expectedCount: Int = 0, var handoffCount: Int = 0)
data class DailyRow(val shipmentId: Int, val overrides: JSONObject = JSONObject(), var reviewed: Boolean = false, var handedOff: Boolean = false)
class Media(val bytes: ByteArray, val contentType: String)
/**
 * The offered app update; [available] false answers "no update" (the default, so the app's screens stay clear).
 * [size] set announces another size than the file has; [error] set answers ok false with that error.
 */
data class UpdateRelease(
    var available: Boolean = false, var serial: Long = 2, var file: String = "amb2.apk",
    var packageName: String = "com.ixvolix.cargo", var modifiedAt: Long = 1_700_000_000L, var apk: ByteArray? = null,
    var size: Long? = null, var error: String? = null,
) {
    val bytes: ByteArray get() = apk ?: buildUpdateApk(packageName, serial).also { apk = it }
}

class StubState {
    val users = LinkedHashMap<Int, User>()
    val tokens = LinkedHashMap<String, Int>()
    val agencies = LinkedHashMap<Int, Agency>()
    val categories = LinkedHashMap<Int, Category>()
    val cbmRates = LinkedHashMap<Int, CbmRate>()
    val storageLocations = LinkedHashMap<Int, StorageLocation>()
    val customers = LinkedHashMap<Int, Customer>()
    val shipments = LinkedHashMap<Int, Shipment>()
    val items = LinkedHashMap<Int, Item>()
    val containers = LinkedHashMap<Int, Container>()
    val invoices = LinkedHashMap<Int, Invoice>()
    val payments = LinkedHashMap<Int, Payment>()
    val deliveries = LinkedHashMap<Int, Delivery>()
    val storageMoves = mutableListOf<StorageMove>()
    val dailyDays = LinkedHashMap<String, DailyDay>()
    val dailyRows = LinkedHashMap<Int, DailyRow>()
    /** "kind:request_id" -> id of the record that request created. */
    val requestIds = LinkedHashMap<String, Int>()
    /** Uploaded and generated files by path, served at https://media.example/<path>. */
    val media = LinkedHashMap<String, Media>()
    /** Receipt logos by path, served at https://logo-host.example/<path>. */
    val logos = LinkedHashMap<String, Media>()
    var bonVersion = 1L
    var bonSettings = JSONObject()
    val update = UpdateRelease()
    /** Every request the server answered, as "METHOD host/path" (API paths relative to /api/v1/). */
    val requests = mutableListOf<String>()
    private val counters = HashMap<String, Int>()

    fun nextId(kind: String): Int = ((counters[kind] ?: 0) + 1).also { counters[kind] = it }

    init { seed() }

    @Synchronized fun reset() {
        listOf(users, tokens, agencies, categories, cbmRates, storageLocations, customers, shipments, items, containers,
            invoices, payments, deliveries, dailyDays, dailyRows, requestIds, media, logos).forEach { it.clear() }
        storageMoves.clear(); requests.clear(); counters.clear()
        update.available = false; update.serial = 2; update.file = "amb2.apk"; update.packageName = "com.ixvolix.cargo"
        update.modifiedAt = 1_700_000_000L; update.apk = null; update.size = null; update.error = null
        seed()
    }

    // ---- lookups for handlers and tests ----
    fun user(username: String): User? = users.values.firstOrNull { it.username.equals(username, true) }
    fun shipmentByNo(no: String): Shipment? = shipments.values.firstOrNull { it.shipmentNo.equals(no, true) }
    fun itemByCode(code: String): Item? = items.values.firstOrNull { it.itemCode.equals(code, true) }
    fun itemsOf(shipmentId: Int): List<Item> = items.values.filter { it.shipmentId == shipmentId }
    fun shipmentsIn(containerId: Int): List<Shipment> = shipments.values.filter { it.containerId == containerId }
    fun finalInvoice(shipmentId: Int): Invoice? = invoices.values.lastOrNull { it.shipmentId == shipmentId && it.invoiceType == "final" }
    fun paid(invoice: Invoice): Double = payments.values.filter { it.invoiceId == invoice.id }.sumOf { it.amount }.round(2)
    fun balance(invoice: Invoice): Double = (invoice.total - paid(invoice)).coerceAtLeast(0.0).round(2)
    fun totalCbm(shipmentId: Int): Double = itemsOf(shipmentId).sumOf { it.cbm }.round(3)
    fun defaultRate(): Double = cbmRates.values.firstOrNull()?.rate ?: 250.0

    /** A bearer token for [username], as login would give (for tests that set up a session without the UI). */
    @Synchronized fun issueToken(username: String): String {
        val u = user(username) ?: error("no user $username")
        return UUID.randomUUID().toString().replace("-", "").also { tokens[it] = u.id }
    }

    fun storeMedia(folder: String, bytes: ByteArray, contentType: String, fileName: String = ""): String {
        val ext = when {
            contentType.contains("png") || fileName.endsWith(".png", true) -> "png"
            contentType.contains("webp") || fileName.endsWith(".webp", true) -> "webp"
            else -> "jpg"
        }
        val path = "/uploads/$folder/${UUID.randomUUID()}.$ext"
        media[path] = Media(bytes, if (ext == "jpg") "image/jpeg" else "image/$ext")
        return MEDIA + path
    }

    fun financialStatus(s: Shipment): String {
        val inv = finalInvoice(s.id) ?: return if (s.quoteAmount != null) "pricing" else "not_priced"
        val paid = paid(inv)
        return when { balance(inv) <= 0.009 -> "paid"; paid > 0 -> "partial"; else -> "unpaid" }
    }

    /** Why a shipment can or cannot be handed over now (the app reads ready, reason and balance). */
    fun deliveryState(s: Shipment): JSONObject {
        val balance = finalInvoice(s.id)?.let { balance(it) } ?: 0.0
        val reason = when {
            s.status == "delivered" -> "delivered"
            s.status !in setOf("arrived", "unloaded", "ready_for_pickup") -> "not_arrived"
            itemsOf(s.id).any { it.status != "in_storage" } -> "storage_required"
            balance > 0.009 -> "payment_required"
            else -> "ready"
        }
        return JSONObject().put("ready", reason == "ready").put("reason", reason).put("balance", balance)
    }

    fun financials(s: Shipment): JSONObject {
        val inv = finalInvoice(s.id)
        val total = inv?.total ?: 0.0
        val paid = inv?.let { paid(it) } ?: 0.0
        return JSONObject().put("invoice_total", total).put("total", total).put("paid", paid).put("paid_amount", paid)
            .put("balance", inv?.let { balance(it) } ?: 0.0).put("currency", inv?.currency ?: s.quoteCurrency)
    }

    /** Loaded volume, room left, occupancy and revenue, from the shipments assigned to the container. */
    fun metrics(c: Container): JSONObject {
        val ships = shipmentsIn(c.id)
        val loaded = ships.sumOf { totalCbm(it.id) }.round(3)
        val rate = c.cbmRate ?: defaultRate()
        val revenue = ships.sumOf { s -> finalInvoice(s.id)?.total ?: s.quoteAmount ?: (totalCbm(s.id) * rate) }.round(2)
        return JSONObject().put("loaded_cbm", loaded).put("occupied_cbm", loaded)
            .put("remaining_cbm", (c.maxCbm - loaded).coerceAtLeast(0.0).round(3))
            .put("occupancy_percent", if (c.maxCbm > 0) (loaded / c.maxCbm * 100).round(1) else 0.0)
            .put("revenue", revenue).put("effective_rate", if (loaded > 0) (revenue / loaded).round(2) else rate)
    }

    // ---- JSON shapes ----
    fun userJson(u: User): JSONObject {
        val agency = agencies[u.agencyId]
        return JSONObject().put("id", u.id).put("username", u.username).put("name", u.name).put("email", u.email)
            .put("phone", u.phone).put("role", u.role).put("role_label", u.roleLabel).put("job_title", u.jobTitle)
            .put("agency_id", u.agencyId).put("agency", agency?.let { agencyJson(it) } ?: JSONObject.NULL)
            .put("operational_area", u.area).put("branch_scope", u.scope).putArray("platforms", listOf("android"))
            .putArray("permissions", u.permissions).put("account_type", u.accountType).put("profile_photo_url", "")
            .put("display_title", u.roleLabel).put("customer_no", u.customerId?.let { customers[it]?.customerNo } ?: "")
    }

    fun agencyJson(a: Agency): JSONObject = JSONObject().put("id", a.id).put("code", a.code).put("name", a.name)
        .put("country", a.country).put("city", a.city).put("currency", a.currency)

    fun customerJson(c: Customer): JSONObject = JSONObject().put("id", c.id).put("customer_no", c.customerNo)
        .put("full_name", c.fullName).put("phone", c.phone).put("email", c.email).put("address", c.address)
        .put("city", c.city).put("country", c.country).put("preferred_language", c.preferredLanguage)
        .put("shipment_count", shipments.values.count { it.customerId == c.id })
        .put("created_at", c.createdAt).put("updated_at", c.updatedAt)

    fun shipmentJson(s: Shipment): JSONObject {
        val c = s.containerId?.let { containers[it] }
        val its = itemsOf(s.id)
        return JSONObject().put("id", s.id).put("shipment_no", s.shipmentNo).put("customer_id", s.customerId)
            .put("customer_name", customers[s.customerId]?.fullName ?: "")
            .put("customer_phone", customers[s.customerId]?.phone ?: "")
            .put("container_id", s.containerId ?: JSONObject.NULL).put("container_code", c?.code ?: "")
            .put("container_symbol", c?.symbol ?: "").put("container_status", c?.status ?: "")
            .put("container_color", c?.color ?: "").put("carrier_type", c?.carrierType ?: "")
            .put("sender_name", s.senderName).put("sender_phone", s.senderPhone).put("sender_email", s.senderEmail)
            .put("sender_address", s.senderAddress).put("receiver_name", s.receiverName).put("receiver_phone", s.receiverPhone)
            .put("receiver_email", s.receiverEmail).put("receiver_address", s.receiverAddress)
            .put("origin_name", agencies[s.originAgencyId]?.name ?: "").put("destination_name", agencies[s.destinationAgencyId]?.name ?: "")
            .put("agency_id", s.originAgencyId).put("origin_agency_id", s.originAgencyId).put("destination_agency_id", s.destinationAgencyId)
            .put("item_count", its.size).put("status", s.status).put("operational_status", s.status)
            .put("financial_status", financialStatus(s)).put("total_cbm", totalCbm(s.id))
            .put("total_weight", its.sumOf { it.weightKg }.round(2))
            .put("quote_amount", s.quoteAmount ?: JSONObject.NULL).put("quote_currency", s.quoteCurrency)
            .put("receiving_completed_at", s.receivingCompletedAt).put("completed_at", s.completedAt)
            .put("updated_at", s.updatedAt).put("created_at", s.createdAt)
    }

    fun itemJson(i: Item): JSONObject {
        val loc = i.storageLocationId?.let { storageLocations[it] }
        return JSONObject().put("id", i.id).put("shipment_id", i.shipmentId)
            .put("shipment_no", shipments[i.shipmentId]?.shipmentNo ?: "").put("item_code", i.itemCode).put("barcode", i.itemCode)
            .put("category_id", i.categoryId).put("category_name", categories[i.categoryId]?.nameEn ?: "")
            .put("item_type", i.itemType).put("description", i.description).put("quantity", i.quantity)
            .put("length_cm", i.lengthCm).put("width_cm", i.widthCm).put("height_cm", i.heightCm).put("cbm", i.cbm)
            .put("weight_kg", i.weightKg).put("weight_tonnes", i.weightTonnes).put("car_make", i.carMake)
            .put("car_year", i.carYear).put("car_color", i.carColor).put("condition_notes", i.conditionNotes)
            .put("container_id", shipments[i.shipmentId]?.containerId ?: JSONObject.NULL)
            .put("storage_location_id", i.storageLocationId ?: JSONObject.NULL).put("storage_label", loc?.label ?: "")
            .put("status", i.status).put("load_verified", i.loadVerified)
            .put("photos", JSONArray().apply { i.photos.forEach { put(JSONObject().put("id", it.id).put("url", it.url)) } })
            .put("photo_url", i.photos.firstOrNull()?.url ?: "").put("received_at", i.receivedAt)
            .put("created_at", i.createdAt).put("updated_at", i.updatedAt)
    }

    fun containerJson(c: Container): JSONObject {
        val json = JSONObject().put("id", c.id).put("code", c.code).put("container_number", c.containerNumber)
            .put("carrier_type", c.carrierType).put("tracking_number", c.trackingNumber).put("size_ft", c.sizeFt)
            .put("warning_cbm", c.warningCbm).put("target_cbm", c.targetCbm).put("max_cbm", c.maxCbm)
            .put("cbm_rate", c.cbmRate ?: JSONObject.NULL).put("color", c.color).put("symbol", c.symbol)
            .put("shipping_date", c.shippingDate).put("origin_agency_id", c.originAgencyId)
            .put("destination_agency_id", c.destinationAgencyId).put("status", c.status).put("seal_number", c.sealNumber)
            .put("closure_photo_url", c.closurePhotoUrl).put("shipment_count", shipmentsIn(c.id).size)
            .put("package_count", shipmentsIn(c.id).sumOf { itemsOf(it.id).size })
            .put("created_at", c.createdAt).put("updated_at", c.updatedAt)
        val m = metrics(c)
        m.keys().forEach { json.put(it, m.get(it)) }
        return json
    }

    fun invoiceJson(inv: Invoice): JSONObject = JSONObject().put("id", inv.id).put("invoice_no", inv.invoiceNo)
        .put("shipment_id", inv.shipmentId).put("status", if (balance(inv) <= 0.009) "paid" else if (paid(inv) > 0) "partial" else "unpaid")
        .put("rate_snapshot", inv.rate).put("subtotal", inv.subtotal).put("fees", inv.fees).put("taxes", inv.taxes)
        .put("total", inv.total).put("paid_amount", paid(inv)).put("balance", balance(inv)).put("currency", inv.currency)
        .put("issued_at", inv.issuedAt).put("invoice_type", inv.invoiceType).put("url", "$MEDIA/documents/invoice/${inv.invoiceNo}.pdf")

    fun paymentJson(p: Payment): JSONObject = JSONObject().put("id", p.id).put("payment_no", p.paymentNo)
        .put("invoice_id", p.invoiceId).put("shipment_id", p.shipmentId).put("amount", p.amount).put("currency", p.currency)
        .put("method", p.method).put("notes", p.notes).put("paid_at", p.paidAt)

    fun locationJson(l: StorageLocation): JSONObject = JSONObject().put("id", l.id).put("agency_id", l.agencyId)
        .put("zone", l.zone).put("rack", l.rack).put("level", l.level).put("label", l.label)

    fun manifestUrl(c: Container?): String = c?.let { "$MEDIA/documents/manifest/${it.code}.pdf" } ?: ""

    /** The envelope of GET shipments/{id} and my/shipments/{id}. */
    fun shipmentDetail(s: Shipment): JSONObject = JSONObject().put("ok", true).put("shipment", shipmentJson(s))
        .putArray("items", itemsOf(s.id).map { itemJson(it) })
        .putArray("invoices", invoices.values.filter { it.shipmentId == s.id }.map { invoiceJson(it) })
        .putArray("payments", payments.values.filter { it.shipmentId == s.id }.map { paymentJson(it) })
        .put("financials", financials(s)).put("delivery_state", deliveryState(s))
        .put("manifest_url", manifestUrl(s.containerId?.let { containers[it] }))
        .put("bon_url", if (s.receivingCompletedAt.isNotBlank()) "$MEDIA/documents/bon/${s.shipmentNo}.pdf" else "")
        .put("delivery", deliveries.values.firstOrNull { it.shipmentId == s.id }?.let {
            JSONObject().put("receiver_name", it.receiverName).put("delivered_at", it.deliveredAt).put("pod_url", it.podUrl)
        } ?: JSONObject.NULL)

    // ---- creating records (used by the seed and the handlers) ----
    fun addCustomer(name: String, phone: String, email: String = "", address: String = "", city: String = "Kinshasa",
                    country: String = "DRC Congo", language: String = "fr", createdAt: String = now()): Customer {
        val id = nextId("customer")
        return Customer(id, "CUS-%05d".format(id), name, phone, email, address, city, country, language, createdAt).also { customers[id] = it }
    }

    fun addShipment(customer: Customer, createdBy: Int, origin: Int = 1, destination: Int = 2, createdAt: String = now()): Shipment {
        val id = nextId("shipment")
        return Shipment(id, "SH${1000 + id}", customer.id, null, customer.fullName, customer.phone, customer.email, "",
            customer.fullName, customer.phone, customer.email, "${customer.city}, ${customer.country}".trim(',', ' '),
            origin, destination, createdAt = createdAt, createdBy = createdBy).also { shipments[id] = it }
    }

    fun addItem(s: Shipment, type: String, description: String, build: Item.() -> Unit = {}): Item {
        val id = nextId("item")
        val seq = itemsOf(s.id).size + 1
        return Item(id, s.id, "${s.shipmentNo}-%02d".format(seq), type, description).apply(build).also { items[id] = it }
    }

    fun addPhoto(item: Item, url: String): Photo = Photo(nextId("photo"), url).also { item.photos += it }

    fun addInvoice(s: Shipment, rate: Double, fees: Double, taxes: Double, currency: String): Invoice {
        val subtotal = (totalCbm(s.id) * rate).round(2)
        val id = nextId("invoice")
        return Invoice(id, "INV-%05d".format(id), s.id, rate, subtotal, fees, taxes, (subtotal + fees + taxes).round(2), currency)
            .also { invoices[id] = it }
    }

    fun addPayment(inv: Invoice, amount: Double, method: String, notes: String, by: Int, at: String = now()): Payment {
        val id = nextId("payment")
        return Payment(id, "PAY-%05d".format(id), inv.id, inv.shipmentId, amount.round(2), inv.currency, method, notes, at, by)
            .also { payments[id] = it }
    }

    // ---- seed ----
    private fun seed() {
        fun ago(days: Long, hour: Int = 10) = LocalDate.now().minusDays(days).atTime(hour, 0).format(TIME)
        agencies[1] = Agency(1, "GZ", "Guangzhou Warehouse", "China", "Guangzhou")
        agencies[2] = Agency(2, "KIN", "Kinshasa Depot", "DRC Congo", "Kinshasa")
        listOf("Clothing" to "Vêtements", "Electronics" to "Électronique", "Furniture" to "Meubles",
            "Auto parts" to "Pièces auto", "General goods" to "Marchandises diverses").forEachIndexed { i, (en, fr) ->
            categories[i + 1] = Category(i + 1, en, fr)
        }
        cbmRates[1] = CbmRate(1, "Sea freight standard", 250.0, "USD", "2025-01-01")
        cbmRates[2] = CbmRate(2, "Sea freight express", 320.0, "USD", "2025-01-01")
        listOf(Triple("A", "01", "1"), Triple("A", "01", "2"), Triple("B", "02", "1"), Triple("B", "02", "2")).forEach { (z, r, l) ->
            val id = nextId("location"); storageLocations[id] = StorageLocation(id, 2, z, r, l)
        }
        fun staff(username: String, password: String, name: String, role: String, label: String, agency: Int, area: String,
                  scope: String, perms: List<String>) {
            val id = nextId("user")
            users[id] = User(id, username, password, name, "$username@freight-portal.example", role, label, label, agency, area, scope, perms)
        }
        staff("admin", "admin123", "System Administrator", "system_admin", "System Administrator", 1, "office", "all", listOf("*"))
        staff("receiver", "receive123", "Wang Receiving", "warehouse_agent", "Warehouse Agent", 1, "origin", "assigned",
            listOf("shipments.create", "items.add", "customers.view", "items.view", "labels.print"))
        staff("loader", "load123", "Chen Loading", "loading_agent", "Loading Agent", 1, "origin", "assigned",
            listOf("containers.view", "containers.status"))
        staff("storekeeper", "store123", "Patrick Depot", "storekeeper", "Storekeeper", 2, "destination", "assigned",
            listOf("delivery.view", "delivery.manage", "storage.view", "storage.manage", "payments.manage",
                "containers.view", "containers.status"))
        staff("office", "office123", "Sarah Office", "office_manager", "Office Manager", 1, "office", "all",
            listOf("shipments.view", "shipments.create", "customers.view", "customers.create", "containers.view",
                "invoices.view", "invoices.manage", "quotes.manage", "payments.view", "payments.manage", "items.view"))
        val admin = 1; val receiver = 2

        val jean = addCustomer("Jean Mukendi", "+243810000001", "jean@example.com", "12 Avenue du Port", createdAt = ago(40))
        val grace = addCustomer("Grace Ilunga", "+243810000002", "", "", createdAt = ago(30))
        val liwei = addCustomer("Li Wei Trading", "+8613800000003", "liwei@example.com", "8 Market Street", "Guangzhou", "China", "en", ago(30))
        val uid = nextId("user")
        users[uid] = User(uid, "client", "client123", jean.fullName, jean.email, "customer", "Customer", "", 0, "office",
            "assigned", emptyList(), "customer", jean.id, jean.phone)

        // Container open at origin, and one arrived at destination.
        val open = Container(nextId("container"), "CNT-001", "MSCU1234567", cbmRate = 250.0, shippingDate = "",
            color = "#057CAF", symbol = "▲", createdAt = ago(6))
        val arrived = Container(nextId("container"), "CNT-002", "TGHU7654321", cbmRate = 250.0, shippingDate = LocalDate.now().minusDays(35).toString(),
            color = "#C2185B", symbol = "●", status = "arrived", sealNumber = "SEAL-7788", createdAt = ago(45))
        containers[open.id] = open; containers[arrived.id] = arrived

        // 1: in receiving today, two packages with codes and photos.
        val s1 = addShipment(grace, receiver, createdAt = ago(0, 9))
        listOf("Cartons of shoes" to 0.35, "Bale of fabric" to 0.5).forEachIndexed { i, (d, cbm) ->
            addItem(s1, "general", d) {
                categoryId = i + 1; lengthCm = 100.0; widthCm = 70.0; heightCm = (cbm * 1_000_000 / 7000).round(1); this.cbm = cbm
                weightKg = 40.0 + i * 10; weightTonnes = weightKg / 1000; receivedAt = ago(0, 9 + i)
            }.also { addPhoto(it, storeSeedPhoto(0xE0A030 + i)) }
        }
        // 2: received and invoiced (unpaid), assigned to the open container.
        val s2 = addShipment(jean, receiver, createdAt = ago(5))
        s2.containerId = open.id; s2.status = "received"; s2.receivingCompletedAt = ago(5, 16); s2.quoteAmount = 400.0
        listOf("Television sets" to 1.2, "Sound system" to 0.4).forEach { (d, cbm) ->
            addItem(s2, "general", d) { categoryId = 2; this.cbm = cbm; weightKg = 80.0; weightTonnes = 0.08; receivedAt = ago(5) }
                .also { addPhoto(it, storeSeedPhoto(0x3080C0)) }
        }
        addInvoice(s2, 250.0, 20.0, 0.0, "USD")
        // 3: at destination, stored, invoiced with a balance left.
        val s3 = addShipment(jean, receiver, createdAt = ago(40))
        s3.containerId = arrived.id; s3.status = "ready_for_pickup"; s3.receivingCompletedAt = ago(40, 16)
        listOf("Furniture set" to 2.0, "Mattress" to 0.8).forEachIndexed { i, (d, cbm) ->
            addItem(s3, "general", d) {
                categoryId = 3; this.cbm = cbm; weightKg = 120.0; weightTonnes = 0.12; receivedAt = ago(40)
                status = "in_storage"; storageLocationId = 1 + i; loadVerified = true
            }.also { addPhoto(it, storeSeedPhoto(0x60A060)) }
        }
        addInvoice(s3, 250.0, 30.0, 0.0, "USD").also { addPayment(it, 300.0, "cash", "Deposit", admin, ago(38)) }
        // 4: at destination, paid, not yet unloaded or stored.
        val s4 = addShipment(liwei, receiver, createdAt = ago(40))
        s4.containerId = arrived.id; s4.status = "arrived"; s4.receivingCompletedAt = ago(40, 17)
        addItem(s4, "car", "Toyota Corolla") {
            carMake = "Toyota"; carYear = 2016; carColor = "White"; cbm = 12.0; weightKg = 1300.0; weightTonnes = 1.3
            receivedAt = ago(40); status = "arrived"; loadVerified = true
        }
        addItem(s4, "cement_tile", "Floor tiles") { cbm = 1.5; weightKg = 2000.0; weightTonnes = 2.0; quantity = 40; receivedAt = ago(40); status = "arrived"; loadVerified = true }
        addInvoice(s4, 250.0, 0.0, 0.0, "USD").also { addPayment(it, it.total, "bank_transfer", "", admin, ago(39)) }

        items.values.forEach { it.createdAt = it.receivedAt; it.updatedAt = it.receivedAt }

        bonVersion = 1
        bonSettings = JSONObject().put("company_name", "STUB CARGO LINES").put("service_line_1", "GENERAL CARGO & PACKING")
            .put("service_line_2", "SEA FREIGHT CHINA - CONGO").put("phone_1", "+86 20 0000 0001").put("phone_2", "+243 81 000 0000")
            .put("address_cn", "示例市示例路1号").put("address_line_1", "Warehouse: No.1 Example Road")
            .put("address_line_2", "Guangzhou, China").put("french_service", "Service en français: +243 81 000 0000")
            .put("wechat_url", "https://u.wechat.com/STUB").put("whatsapp_url", "https://wa.me/message/STUB")
            .put("legal_cn", "本公司拒收任何违禁品与仿牌货。").put("legal_en", "We do not accept prohibited or counterfeit goods.")
            .put("receiving_note", "(Goods checked at receiving)")
            .put("logo_url", "$LOGO_HOST/bon/logo-v1.png").put("logo_version", "1")
        logos["/bon/logo-v1.png"] = Media(solidPng(96, 48, 0xF5C400), "image/png")
    }

    private fun storeSeedPhoto(rgb: Int): String {
        val path = "/uploads/seed/photo-${nextId("seedphoto")}.png"
        media[path] = Media(solidPng(32, 32, rgb), "image/png")
        return MEDIA + path
    }
}
