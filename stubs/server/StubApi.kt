package cargostub

import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

// The endpoints under https://freight-portal.example/api/v1/, answered from StubState.
// Paths, methods and fields are the ones core/ and update/ of the app use.

private enum class Access { PUBLIC, ANY_USER, STAFF }

private class Route(val method: String, val pattern: List<String>, val access: Access, val handler: (Req, List<String>) -> Reply)

private val ITEM_TYPES = setOf("general", "regular", "cement_tile", "tile", "tiles", "car", "vehicle")
private val CONTAINER_RANK = mapOf("open" to 0, "full" to 0, "closed" to 1, "departed" to 2, "in_transit" to 2,
    "arrived" to 3, "unloaded" to 4, "delivered" to 5)
private val AT_DESTINATION = setOf("arrived", "unloaded", "ready_for_pickup")
private val ADMIN_ROLES = setOf("system_admin", "super_admin", "admin", "administrator")
private val BON_KEYS = listOf("company_name", "service_line_1", "service_line_2", "phone_1", "phone_2", "address_cn",
    "address_line_1", "address_line_2", "french_service", "wechat_url", "whatsapp_url", "legal_cn", "legal_en",
    "receiving_note", "logo_url", "logo_version")

class StubApi(private val st: StubState) {
    private val routes = mutableListOf<Route>()

    private fun route(method: String, pattern: String, access: Access = Access.STAFF, handler: (Req, List<String>) -> Reply) {
        routes += Route(method, pattern.split('/'), access, handler)
    }

    fun handle(req: Req): Reply {
        val matching = routes.filter { r -> r.pattern.size == req.segments.size && r.pattern.indices.all { r.pattern[it] == "*" || r.pattern[it] == req.segments[it] } }
        if (matching.isEmpty()) fail(404, "No such endpoint: ${req.segments.joinToString("/")}")
        val route = matching.firstOrNull { it.method == req.method } ?: fail(405, "Method ${req.method} not allowed here")
        if (route.access != Access.PUBLIC) {
            val token = req.ex.requestHeaders.getFirst("Authorization").orEmpty().substringAfter("Bearer ", "").trim()
            val user = st.tokens[token]?.let { st.users[it] } ?: fail(401, "Unauthenticated.")
            if (route.access == Access.STAFF && user.accountType == "customer") fail(403, "This action is not available to customer accounts.")
            req.user = user
        }
        return route.handler(req, route.pattern.indices.filter { route.pattern[it] == "*" }.map { req.segments[it] })
    }

    // ---- helpers ----
    private fun Req.me(): User = user!!
    private fun shipment(id: String) = st.shipments[id.toIntOrNull() ?: -1] ?: fail(404, "Shipment not found")
    private fun container(id: String) = st.containers[id.toIntOrNull() ?: -1] ?: fail(404, "Container not found")
    private fun touch(s: Shipment) { s.updatedAt = now() }
    private fun digits(s: String) = s.filter(Char::isDigit)
    private fun matches(q: String, vararg fields: String) = q.isBlank() || fields.any { it.contains(q, true) } ||
        (digits(q).length >= 4 && fields.any { digits(it).contains(digits(q)) })

    /** Replays the record a request_id already created (200), or creates it (201) and remembers the id. */
    private fun idempotent(req: Req, kind: String, create: () -> Int, reply: (Int, Int) -> Reply): Reply {
        val key = req.str("request_id").takeIf { it.isNotEmpty() }?.let { "$kind:$it" }
        key?.let { st.requestIds[it] }?.let { return reply(it, 200) }
        val id = create()
        key?.let { st.requestIds[it] = id }
        return reply(id, 201)
    }

    private fun checkCapacity(c: Container, s: Shipment) {
        if (s.containerId == c.id) return
        val remaining = c.maxCbm - st.shipmentsIn(c.id).sumOf { st.totalCbm(it.id) }
        if (st.totalCbm(s.id) > remaining + 0.0005) fail(409, "Container ${c.code} has only ${remaining.round(3)} m3 left; ${s.shipmentNo} needs ${st.totalCbm(s.id)} m3")
    }

    private fun assign(c: Container, s: Shipment) {
        if (s.containerId == c.id) return
        s.containerId = c.id
        st.itemsOf(s.id).forEach { it.loadVerified = false; if (it.status == "loaded") it.status = "received" }
        touch(s)
    }

    /** A scanned value: the code itself, or the barcode/item_code/shipment_no/code parameter of a scanned URL. */
    private fun scannedCode(raw: String): String {
        val code = raw.replace("\u0000", "").replace("\u001d", "").trim()
        if (!code.startsWith("http://", true) && !code.startsWith("https://", true)) return code
        val params = code.substringAfter('?', "").split('&').associate { decode(it.substringBefore('=')).lowercase() to decode(it.substringAfter('=', "")) }
        return listOf("barcode", "item_code", "shipment_no", "code").firstNotNullOfOrNull { params[it]?.takeIf(String::isNotBlank) }?.trim()
            ?: fail(422, "This QR code holds no package or shipment code")
    }

    private fun receivedDate(s: Shipment): String? = st.itemsOf(s.id).minOfOrNull { it.receivedAt }?.take(10)

    init {
        // ---- auth ----
        route("POST", "login", Access.PUBLIC) { r, _ ->
            val login = r.str("username").ifBlank { r.str("email") }
            val password = r.str("password")
            if (login.isBlank() || password.isBlank()) fail(422, "Username and password are required")
            val u = st.users.values.firstOrNull { it.username.equals(login, true) || it.email.equals(login, true) ||
                (it.phone.isNotBlank() && digits(it.phone) == digits(login)) }
            if (u == null || u.password != password) fail(401, "Invalid username or password")
            ok { put("token", st.issueToken(u.username)); put("token_type", "Bearer"); put("user", st.userJson(u)) }
        }
        route("POST", "register", Access.PUBLIC) { r, _ ->
            val name = r.str("full_name"); val phone = r.str("phone"); val email = r.str("email"); val password = r.str("password")
            if (name.isBlank()) fail(422, "Full name is required")
            if (digits(phone).length < 6) fail(422, "A valid phone number is required")
            if (email.isNotBlank() && !Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$").matches(email)) fail(422, "The email address is not valid")
            if (password.length < 6) fail(422, "The password must be at least 6 characters")
            if (st.users.values.any { (email.isNotBlank() && it.email.equals(email, true)) || (it.phone.isNotBlank() && digits(it.phone) == digits(phone)) })
                fail(422, "An account with this email or phone already exists")
            // A customer the staff already registered with this phone gets the account.
            val linked = st.customers.values.firstOrNull { c -> digits(c.phone) == digits(phone) && st.users.values.none { it.customerId == c.id } }
            val customer = linked?.apply {
                if (this.email.isBlank()) this.email = email
                updatedAt = now()
            } ?: st.addCustomer(name, phone, email, r.str("address"), r.str("city").ifBlank { "Kinshasa" },
                r.str("country").ifBlank { "DRC Congo" }, r.str("preferred_language").ifBlank { "fr" })
            val id = st.nextId("user")
            val u = User(id, email.ifBlank { phone }, password, name, email, "customer", "Customer", "", 0, "office", "assigned",
                emptyList(), "customer", customer.id, phone)
            st.users[id] = u
            ok(201) { put("token", st.issueToken(u.username)); put("user", st.userJson(u)); put("customer", st.customerJson(customer)) }
        }
        route("POST", "logout", Access.ANY_USER) { r, _ ->
            st.tokens.entries.removeIf { it.key == r.ex.requestHeaders.getFirst("Authorization").orEmpty().substringAfter("Bearer ").trim() }
            ok { put("message", "Logged out") }
        }
        route("GET", "me", Access.ANY_USER) { r, _ -> ok { put("user", st.userJson(r.me())) } }

        // ---- dashboard and reference data ----
        route("GET", "dashboard") { _, _ ->
            val t = today()
            ok {
                put("stats", JSONObject()
                    .put("shipments_today", st.shipments.values.count { it.createdAt.startsWith(t) })
                    .put("cbm_today", st.items.values.filter { it.receivedAt.startsWith(t) }.sumOf { it.cbm }.round(3))
                    .put("payments_today", st.payments.values.filter { it.paidAt.startsWith(t) }.sumOf { it.amount }.round(2))
                    .put("outstanding", st.invoices.values.sumOf { st.balance(it) }.round(2))
                    .put("storage_items", st.items.values.count { it.status == "in_storage" }))
            }
        }
        route("GET", "agencies", Access.ANY_USER) { _, _ -> ok { putArray("agencies", st.agencies.values.map { st.agencyJson(it) }) } }
        route("GET", "categories", Access.ANY_USER) { r, _ ->
            val fr = r.query["lang"].orEmpty().startsWith("fr", true)
            ok { putArray("categories", st.categories.values.map {
                JSONObject().put("id", it.id).put("name", if (fr) it.nameFr else it.nameEn).put("name_en", it.nameEn).put("name_fr", it.nameFr)
            }) }
        }
        route("GET", "cbm-rates") { _, _ ->
            ok { putArray("rates", st.cbmRates.values.map {
                JSONObject().put("id", it.id).put("name", it.name).put("rate", it.rate).put("currency", it.currency).put("effective_from", it.effectiveFrom)
            }) }
        }

        // ---- customers ----
        route("GET", "customers") { r, _ ->
            val q = r.query["q"].orEmpty().trim()
            ok { putArray("customers", st.customers.values.filter { matches(q, it.fullName, it.phone, it.customerNo, it.email) }
                .sortedByDescending { it.id }.map { st.customerJson(it) }) }
        }
        route("GET", "customers/*") { _, v ->
            val c = st.customers[v[0].toIntOrNull() ?: -1] ?: fail(404, "Customer not found")
            ok { put("customer", st.customerJson(c)); putArray("shipments", st.shipments.values.filter { it.customerId == c.id }.sortedByDescending { it.id }.map { st.shipmentJson(it) }) }
        }
        route("POST", "customers") { r, _ ->
            idempotent(r, "customer", {
                val name = r.str("full_name"); val phone = r.str("phone")
                if (name.isBlank()) fail(422, "Full name is required")
                if (digits(phone).length < 6) fail(422, "A valid phone number is required")
                st.addCustomer(name, phone, r.str("email"), r.str("address"), r.str("city"), r.str("country"), r.str("preferred_language").ifBlank { "fr" }).id
            }) { id, status -> ok(status) { put("id", id); put("customer", st.customerJson(st.customers.getValue(id))) } }
        }

        // ---- shipments ----
        route("GET", "shipments") { r, _ ->
            val q = r.query["q"].orEmpty().trim()
            val receivingOnly = r.query["receiving_only"] == "1"
            ok { putArray("shipments", st.shipments.values.filter { s ->
                (!receivingOnly || s.status == "receiving") && matches(q, s.shipmentNo, st.customers[s.customerId]?.fullName.orEmpty(),
                    s.senderName, s.receiverName, s.senderPhone, s.receiverPhone, *st.itemsOf(s.id).map { it.itemCode }.toTypedArray())
            }.sortedByDescending { it.id }.map { st.shipmentJson(it) }) }
        }
        route("GET", "shipments/*") { _, v -> Reply(200, st.shipmentDetail(shipment(v[0]))) }
        route("POST", "shipments") { r, _ ->
            idempotent(r, "shipment", {
                val customer = st.customers[r.int("customer_id") ?: -1] ?: fail(422, "Customer not found")
                if (r.str("receiver_name").isBlank()) fail(422, "Receiver name is required")
                val container = r.int("container_id")?.let { st.containers[it] ?: fail(422, "Container not found") }
                val me = r.me()
                val s = st.addShipment(customer, me.id, origin = if (me.area == "origin" && me.agencyId > 0) me.agencyId else 1)
                s.senderName = r.str("sender_name"); s.senderPhone = r.str("sender_phone"); s.senderEmail = r.str("sender_email")
                s.senderAddress = r.str("sender_address"); s.receiverName = r.str("receiver_name"); s.receiverPhone = r.str("receiver_phone")
                s.receiverEmail = r.str("receiver_email"); s.receiverAddress = r.str("receiver_address")
                if (container != null) {
                    if (container.status != "open") { st.shipments.remove(s.id); fail(409, "Container ${container.code} is ${container.status} and takes no more shipments") }
                    s.containerId = container.id
                }
                s.id
            }) { id, status -> ok(status) { put("id", id); put("shipment", st.shipmentJson(st.shipments.getValue(id))) } }
        }
        route("POST", "shipments/*/parties") { r, v ->
            val s = shipment(v[0])
            if (s.status == "delivered") fail(409, "Shipment ${s.shipmentNo} was already delivered")
            if (r.has("receiver_name") && r.str("receiver_name").isBlank()) fail(422, "Receiver name is required")
            if (r.has("sender_name")) s.senderName = r.str("sender_name")
            if (r.has("sender_phone")) s.senderPhone = r.str("sender_phone")
            if (r.has("sender_email")) s.senderEmail = r.str("sender_email")
            if (r.has("sender_address")) s.senderAddress = r.str("sender_address")
            if (r.has("receiver_name")) s.receiverName = r.str("receiver_name")
            if (r.has("receiver_phone")) s.receiverPhone = r.str("receiver_phone")
            if (r.has("receiver_email")) s.receiverEmail = r.str("receiver_email")
            if (r.has("receiver_address")) s.receiverAddress = r.str("receiver_address")
            touch(s)
            ok { put("shipment", st.shipmentJson(s)) }
        }
        route("POST", "shipments/*/container") { r, v ->
            val s = shipment(v[0])
            val cid = r.int("container_id") ?: fail(422, "container_id is required")
            if (s.status !in setOf("receiving", "received", "loaded")) fail(409, "Shipment ${s.shipmentNo} has already left the origin warehouse")
            if (cid <= 0) { s.containerId = null; st.itemsOf(s.id).forEach { it.loadVerified = false }; touch(s) }
            else {
                val c = st.containers[cid] ?: fail(404, "Container not found")
                if (c.status != "open") fail(409, "Container ${c.code} is ${c.status} and takes no more shipments")
                if (c.destinationAgencyId != s.destinationAgencyId) fail(422, "Container ${c.code} goes to another destination")
                checkCapacity(c, s)
                assign(c, s)
            }
            ok { put("shipment", st.shipmentJson(s)) }
        }
        route("POST", "shipments/*/quote") { r, v ->
            val s = shipment(v[0])
            val amount = r.num("quote_amount") ?: fail(422, "quote_amount is required")
            if (amount <= 0) fail(422, "The quote must be greater than zero")
            s.quoteAmount = amount.round(2); s.quoteCurrency = r.str("quote_currency").ifBlank { "USD" }.uppercase(); touch(s)
            ok { put("shipment", st.shipmentJson(s)) }
        }
        route("POST", "shipments/*/invoice") { r, v ->
            val s = shipment(v[0])
            val rate = r.num("rate") ?: 0.0
            val fees = r.num("fees") ?: 0.0
            val taxes = r.num("taxes") ?: 0.0
            if (rate <= 0) fail(422, "The rate must be greater than zero")
            if (fees < 0 || taxes < 0) fail(422, "Fees and taxes cannot be negative")
            if (st.totalCbm(s.id) <= 0) fail(422, "Shipment ${s.shipmentNo} has no measured packages to invoice")
            val currency = r.str("currency").ifBlank { "USD" }.uppercase()
            val existing = st.finalInvoice(s.id)
            val inv = if (existing == null) st.addInvoice(s, rate, fees, taxes, currency) else {
                if (st.paid(existing) > 0) fail(409, "Invoice ${existing.invoiceNo} already has payments and cannot be reissued")
                existing.apply {
                    this.rate = rate; this.fees = fees; this.taxes = taxes; this.currency = currency
                    subtotal = (st.totalCbm(s.id) * rate).round(2); total = (subtotal + fees + taxes).round(2); issuedAt = now()
                }
            }
            touch(s)
            ok(201) { put("invoice", st.invoiceJson(inv)); put("url", "$MEDIA/documents/invoice/${inv.invoiceNo}.pdf") }
        }
        route("POST", "shipments/*/receiving-complete") { _, v ->
            val s = shipment(v[0])
            if (st.itemsOf(s.id).isEmpty()) fail(422, "Add at least one package before completing receiving")
            if (s.status == "receiving") { s.status = "received"; s.receivingCompletedAt = now(); touch(s) }
            ok { put("bon_url", "$MEDIA/documents/bon/${s.shipmentNo}.pdf"); put("shipment", st.shipmentJson(s)) }
        }
        route("POST", "shipments/*/unload") { r, v ->
            val s = shipment(v[0])
            if (s.status !in AT_DESTINATION) fail(409, "Shipment ${s.shipmentNo} has not arrived at destination")
            val codes = (r.json.optJSONArray("scanned_codes") ?: JSONArray()).let { a -> (0 until a.length()).map { a.optString(it).trim().uppercase() } }.filter { it.isNotEmpty() }.toSet()
            if (codes.isEmpty()) fail(422, "Scan at least one package")
            val items = st.itemsOf(s.id)
            val unknown = codes - items.map { it.itemCode.uppercase() }.toSet()
            if (unknown.isNotEmpty()) fail(422, "Not in shipment ${s.shipmentNo}: ${unknown.joinToString(", ")}")
            items.filter { it.itemCode.uppercase() in codes && it.status !in setOf("in_storage", "delivered") }.forEach { it.status = "unloaded"; it.updatedAt = now() }
            if (s.status == "arrived" && items.all { it.status in setOf("unloaded", "in_storage", "delivered") }) s.status = "unloaded"
            touch(s)
            ok { put("unloaded", items.count { it.status == "unloaded" }); put("pending", items.count { it.status !in setOf("unloaded", "in_storage", "delivered") }); put("shipment", st.shipmentJson(s)) }
        }
        route("POST", "shipments/*/items") { r, v ->
            val s = shipment(v[0])
            idempotent(r, "items", {
                if (s.status !in setOf("receiving", "received")) fail(409, "Shipment ${s.shipmentNo} is ${s.status}; packages can no longer be added")
                val type = r.str("item_type").ifBlank { "general" }.lowercase()
                if (type !in ITEM_TYPES) fail(422, "Unknown item type: $type")
                val qty = r.int("quantity") ?: 1
                if (qty < 1) fail(422, "Quantity must be at least 1")
                val l = r.num("length_cm") ?: 0.0; val w = r.num("width_cm") ?: 0.0; val h = r.num("height_cm") ?: 0.0
                if (l < 0 || w < 0 || h < 0) fail(422, "Dimensions cannot be negative")
                val category = r.int("category_id") ?: 0
                if (category > 0 && category !in st.categories) fail(422, "Unknown category $category")
                if ((type == "car" || type == "vehicle") && r.str("car_make").isBlank() && r.str("description").isBlank()) fail(422, "The car make is required")
                val manual = (r.num("manual_cbm") ?: r.num("cbm"))?.takeIf { it > 0 }
                val receivedAt = r.str("received_at").takeIf { it.isNotBlank() }?.let {
                    runCatching { OffsetDateTime.parse(it).atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime().format(TIME) }
                        .getOrElse { fail(422, "received_at must be an ISO date-time with offset") }
                } ?: now()
                val weightKg = r.num("weight_kg") ?: 0.0
                val item = st.addItem(s, type, r.str("description")) {
                    quantity = qty; categoryId = category; lengthCm = l; widthCm = w; heightCm = h
                    cbm = (if (l > 0 && w > 0 && h > 0) l * w * h / 1_000_000.0 * qty else (manual ?: 0.0) * qty).round(3)
                    this.weightKg = weightKg; weightTonnes = (r.num("weight_tonnes")?.takeIf { it > 0 } ?: (weightKg / 1000)).round(3)
                    carMake = r.str("car_make"); carYear = r.int("car_year") ?: 0; carColor = r.str("car_color")
                    conditionNotes = r.str("condition_notes"); fastReceiving = r.flag("fast_receiving"); this.receivedAt = receivedAt
                }
                r.files.filter { it.field in setOf("photos[]", "photos", "photo") && it.bytes.isNotEmpty() }
                    .forEach { st.addPhoto(item, st.storeMedia("items", it.bytes, it.contentType, it.fileName)) }
                touch(s)
                item.id
            }) { id, status -> ok(status) { putArray("items", listOf(st.itemJson(st.items.getValue(id)))); put("shipment_id", s.id) } }
        }

        // ---- customer portal and public tracking ----
        route("GET", "my/shipments", Access.ANY_USER) { r, _ ->
            val cid = r.me().customerId ?: fail(403, "A customer account is required")
            ok { putArray("shipments", st.shipments.values.filter { it.customerId == cid }.sortedByDescending { it.id }.map { st.shipmentJson(it) }) }
        }
        route("GET", "my/shipments/*", Access.ANY_USER) { r, v ->
            val cid = r.me().customerId ?: fail(403, "A customer account is required")
            val s = st.shipments[v[0].toIntOrNull() ?: -1]?.takeIf { it.customerId == cid } ?: fail(404, "Shipment not found")
            Reply(200, st.shipmentDetail(s))
        }
        route("GET", "track", Access.PUBLIC) { r, _ ->
            val q = r.query["q"].orEmpty().trim()
            if (q.isBlank()) fail(422, "Enter a shipment or package number")
            val found = (listOfNotNull(st.shipmentByNo(q)) + listOfNotNull(st.itemByCode(q)?.let { st.shipments[it.shipmentId] })).distinct()
            ok { putArray("results", found.map { s ->
                val c = s.containerId?.let { st.containers[it] }
                JSONObject().put("shipment_no", s.shipmentNo).put("status", s.status).put("operational_status", s.status)
                    .put("origin_name", st.agencies[s.originAgencyId]?.name ?: "").put("destination_name", st.agencies[s.destinationAgencyId]?.name ?: "")
                    .put("container_code", c?.code ?: "").put("container_symbol", c?.symbol ?: "")
                    .put("item_count", st.itemsOf(s.id).size).put("total_cbm", st.totalCbm(s.id)).put("updated_at", s.updatedAt)
            }) }
        }
        route("GET", "scan/*") { _, v ->
            val code = scannedCode(v[0])
            val item = st.itemByCode(code)
            val s = item?.let { st.shipments[it.shipmentId] } ?: st.shipmentByNo(code) ?: fail(404, "No package or shipment matches $code")
            ok {
                put("type", if (item != null) "item" else "shipment")
                if (item != null) {
                    put("item", st.itemJson(item).put("shipment", st.shipmentJson(s)))
                    putArray("photos", item.photos.map { it.url })
                } else putArray("items", st.itemsOf(s.id).map { st.itemJson(it) })
                put("shipment", st.shipmentJson(s)); put("shipment_id", s.id); put("financials", st.financials(s))
                put("delivery_state", st.deliveryState(s))
            }
        }

        // ---- containers ----
        route("GET", "containers") { _, _ -> ok { putArray("containers", st.containers.values.sortedByDescending { it.id }.map { st.containerJson(it) }) } }
        route("POST", "containers") { r, _ ->
            val code = r.str("code").uppercase()
            if (code.isBlank()) fail(422, "The container code is required")
            if (st.containers.values.any { it.code.equals(code, true) }) fail(422, "Container code $code is already used")
            val max = r.num("max_cbm") ?: 0.0
            if (max <= 0) fail(422, "The maximum CBM must be greater than zero")
            val warning = r.num("warning_cbm") ?: 0.0; val target = r.num("target_cbm") ?: 0.0
            if (warning > max || target > max) fail(422, "Warning and target CBM cannot exceed the maximum")
            val origin = r.int("origin_agency_id") ?: 0; val destination = r.int("destination_agency_id") ?: 0
            if (origin !in st.agencies || destination !in st.agencies) fail(422, "Origin and destination agencies are required")
            if (origin == destination) fail(422, "Origin and destination must differ")
            val c = Container(st.nextId("container"), code, r.str("container_number").uppercase(), r.str("carrier_type").ifBlank { "container" },
                r.int("size_ft")?.takeIf { it > 0 } ?: 40, warning, target, max, r.num("cbm_rate")?.takeIf { it > 0 },
                r.str("color").ifBlank { "#057CAF" }, r.str("symbol").ifBlank { "▲" }, r.str("shipping_date"), origin, destination)
            st.containers[c.id] = c
            ok(201) { put("id", c.id); put("container", st.containerJson(c)) }
        }
        val workspace = { _: Req, v: List<String> ->
            val c = container(v[0])
            val ships = st.shipmentsIn(c.id)
            ok {
                put("container", st.containerJson(c)); put("metrics", st.metrics(c))
                putArray("shipments", ships.map { st.shipmentJson(it) })
                putArray("packages", ships.flatMap { st.itemsOf(it.id) }.map { st.itemJson(it) })
                put("manifest_url", st.manifestUrl(c))
            }
        }
        route("GET", "containers/*", handler = workspace)
        route("GET", "containers/*/workspace", handler = workspace)
        route("POST", "containers/*/status") { r, v ->
            val c = container(v[0])
            val status = r.str("status").lowercase()
            val rank = CONTAINER_RANK[status] ?: fail(422, "Unknown container status: $status")
            if (rank < CONTAINER_RANK.getValue(c.status)) fail(409, "Container ${c.code} cannot go back from ${c.status} to $status")
            c.status = status; c.updatedAt = now()
            if (rank >= 2 && c.shippingDate.isBlank()) c.shippingDate = today()
            st.shipmentsIn(c.id).filter { it.status != "delivered" }.forEach { s ->
                val items = st.itemsOf(s.id).filter { it.status !in setOf("in_storage", "delivered") }
                when (rank) {
                    2 -> { s.status = "in_transit"; items.forEach { it.status = "in_transit" } }
                    3 -> if (s.status !in AT_DESTINATION) { s.status = "arrived"; items.forEach { it.status = "arrived" } }
                    4 -> { if (s.status == "arrived") s.status = "unloaded"; items.forEach { it.status = "unloaded" } }
                }
                touch(s)
            }
            ok { put("container", st.containerJson(c)) }
        }
        route("POST", "containers/*/scan-load-verified") { r, v ->
            val c = container(v[0])
            val code = scannedCode(r.str("code"))
            if (code.isBlank()) fail(422, "Scan a package or shipment code")
            if (c.status !in setOf("open", "full")) fail(409, "Container ${c.code} is ${c.status}; loading is closed")
            val item = st.itemByCode(code)
            val s = item?.let { st.shipments[it.shipmentId] } ?: st.shipmentByNo(code) ?: fail(404, "No package or shipment matches $code")
            s.containerId?.takeIf { it != c.id }?.let { fail(409, "Shipment ${s.shipmentNo} is assigned to container ${st.containers[it]?.code}") }
            if (s.status == "receiving") fail(409, "Receiving of ${s.shipmentNo} is not completed yet")
            if (s.status !in setOf("received", "loaded")) fail(409, "Shipment ${s.shipmentNo} is ${s.status}")
            if (c.destinationAgencyId != s.destinationAgencyId) fail(422, "Container ${c.code} goes to another destination")
            checkCapacity(c, s)
            assign(c, s)
            val items = st.itemsOf(s.id)
            if (item == null) {
                return@route ok {
                    put("scan_type", "shipment"); put("assignment_only", true); put("shipment_id", s.id); put("shipment_no", s.shipmentNo)
                    put("pending_packages", items.count { !it.loadVerified }); put("total_packages", items.size)
                }
            }
            if (item.loadVerified) fail(409, "Package ${item.itemCode} was already loaded in ${c.code}")
            item.loadVerified = true; item.status = "loaded"; item.updatedAt = now()
            if (items.all { it.loadVerified }) s.status = "loaded"
            touch(s)
            ok {
                put("scan_type", "item"); put("shipment_id", s.id); put("shipment_no", s.shipmentNo); put("item_code", item.itemCode)
                put("verified_packages", items.count { it.loadVerified }); put("pending_packages", items.count { !it.loadVerified })
                put("total_packages", items.size)
            }
        }
        route("POST", "containers/*/scan-unload") { r, v ->
            val c = container(v[0])
            val code = scannedCode(r.str("code"))
            if (code.isBlank()) fail(422, "Scan a package code")
            val item = st.itemByCode(code) ?: fail(404, "No package matches $code")
            val s = st.shipments.getValue(item.shipmentId)
            if (s.containerId != c.id) fail(409, "Package ${item.itemCode} is not in container ${c.code}")
            if (c.status !in setOf("arrived", "unloaded")) fail(409, "Container ${c.code} has not arrived yet")
            if (item.status in setOf("unloaded", "in_storage", "delivered")) fail(409, "Package ${item.itemCode} was already unloaded")
            item.status = "unloaded"; item.updatedAt = now()
            if (s.status == "arrived" && st.itemsOf(s.id).all { it.status in setOf("unloaded", "in_storage", "delivered") }) s.status = "unloaded"
            touch(s)
            val all = st.shipmentsIn(c.id).flatMap { st.itemsOf(it.id) }
            val done = all.count { it.status in setOf("unloaded", "in_storage", "delivered") }
            ok {
                put("message", "Package ${item.itemCode} unloaded ($done/${all.size})"); put("shipment_id", s.id)
                put("unloaded_packages", done); put("total_packages", all.size)
            }
        }
        route("POST", "containers/*/close") { r, v ->
            val c = container(v[0])
            val seal = r.str("seal_number")
            if (seal.isBlank()) fail(422, "The seal number is required")
            if (c.status !in setOf("open", "full")) fail(409, "Container ${c.code} is already ${c.status}")
            val ships = st.shipmentsIn(c.id)
            if (ships.isEmpty()) fail(422, "Container ${c.code} is empty")
            val unscanned = ships.flatMap { st.itemsOf(it.id) }.filter { !it.loadVerified }
            if (unscanned.isNotEmpty()) fail(409, "${unscanned.size} package(s) not scanned in: ${unscanned.joinToString(", ") { it.itemCode }}")
            r.file("closure_photo")?.let { c.closurePhotoUrl = st.storeMedia("containers", it.bytes, it.contentType, it.fileName) }
            c.sealNumber = seal; c.status = "in_transit"; c.updatedAt = now()
            if (c.shippingDate.isBlank()) c.shippingDate = today()
            ships.forEach { s -> s.status = "in_transit"; st.itemsOf(s.id).forEach { it.status = "in_transit" }; touch(s) }
            ok { put("message", "Container ${c.code} sealed ($seal) and in transit"); put("container", st.containerJson(c)) }
        }
        route("POST", "containers/*/complete-arrival") { _, v ->
            val c = container(v[0])
            if (c.status !in setOf("arrived", "unloaded")) fail(409, "Container ${c.code} has not arrived yet")
            val ships = st.shipmentsIn(c.id)
            val all = ships.flatMap { st.itemsOf(it.id) }
            val missing = all.filter { it.status !in setOf("unloaded", "in_storage", "delivered") }
            c.status = "unloaded"; c.updatedAt = now()
            ships.filter { it.status == "arrived" }.forEach { it.status = "unloaded"; touch(it) }
            ok {
                put("message", "Unloading completed: ${all.size - missing.size} of ${all.size} packages scanned" +
                    if (missing.isEmpty()) "" else "; not scanned: ${missing.joinToString(", ") { it.itemCode }}")
                putArray("missing_codes", missing.map { it.itemCode }); put("container", st.containerJson(c))
            }
        }

        // ---- receiving ----
        route("GET", "receiving/recent") { _, _ ->
            ok { putArray("packages", st.items.values.sortedWith(compareByDescending<Item> { it.createdAt }.thenByDescending { it.id }).take(10).map { i ->
                JSONObject().put("id", i.id).put("shipment_id", i.shipmentId).put("item_code", i.itemCode)
                    .put("shipment_no", st.shipments[i.shipmentId]?.shipmentNo ?: "")
                    .put("customer_name", st.shipments[i.shipmentId]?.let { st.customers[it.customerId]?.fullName } ?: "")
                    .put("received_at", i.receivedAt).put("photo_url", i.photos.firstOrNull()?.url ?: "")
            }) }
        }
        route("GET", "receiving/daily-report") { r, _ ->
            val date = r.query["date"].orEmpty().ifBlank { today() }
            if (runCatching { LocalDate.parse(date) }.isFailure) fail(422, "date must be YYYY-MM-DD")
            Reply(200, dailyReport(date, r.me()))
        }
        route("POST", "receiving/daily-report/close") { r, _ ->
            val date = r.str("date").ifBlank { today() }
            val day = st.dailyDays.getOrPut(date) { DailyDay(date) }
            if (day.closed) fail(409, "The report of $date is already closed")
            val rows = dailyShipments(date, r.me())
            val expected = r.int("expected_count") ?: fail(422, "expected_count is required")
            if (expected != rows.size) fail(409, "The report of $date now has ${rows.size} shipments, not $expected; reload it")
            val unreviewed = rows.filter { st.dailyRows[it.id]?.reviewed != true }
            if (unreviewed.isNotEmpty()) fail(422, "${unreviewed.size} shipment(s) not reviewed: ${unreviewed.joinToString(", ") { it.shipmentNo }}")
            rows.forEach { st.dailyRows.getOrPut(it.id) { DailyRow(it.id) }.handedOff = true }
            day.closed = true; day.closedAt = now(); day.expectedCount = expected; day.handoffCount = rows.size
            ok { put("handoff_count", rows.size); put("date", date) }
        }
        route("POST", "receiving/daily-report/*/save") { r, v ->
            val (s, row) = openRow(r, v[0])
            val editable = r.json.keys().asSequence().filter { it != "date" }.toList()
            if (editable.isEmpty()) fail(422, "Nothing to save")
            listOf("quantity_override", "cbm", "weight_kg", "warehouse_fee").forEach { k ->
                if (r.json.has(k) && !r.json.isNull(k) && (r.num(k) ?: -1.0) < 0) fail(422, "$k must be a number of zero or more")
            }
            editable.forEach { row.overrides.put(it, r.json.get(it)) }
            touch(s)
            ok { put("row", dailyRowJson(s, r.str("date"))) }
        }
        route("POST", "receiving/daily-report/*/review") { r, v ->
            val (s, row) = openRow(r, v[0])
            row.reviewed = true; touch(s)
            ok { put("row", dailyRowJson(s, r.str("date"))) }
        }
        route("POST", "receiving/daily-report/*/photo/*") { r, v ->
            val (s, _) = openRow(r, v[0])
            val item = st.items[v[1].toIntOrNull() ?: -1]?.takeIf { it.shipmentId == s.id } ?: fail(404, "Package not found in ${s.shipmentNo}")
            val photo = r.file("photo") ?: fail(422, "A photo is required")
            val added = st.addPhoto(item, st.storeMedia("items", photo.bytes, photo.contentType, photo.fileName))
            item.updatedAt = now(); touch(s)
            ok(201) { put("photo", JSONObject().put("id", added.id).put("url", added.url)) }
        }
        route("POST", "receiving/daily-report/*/photo/*/*/remove") { r, v ->
            val (s, _) = openRow(r, v[0])
            val item = st.items[v[1].toIntOrNull() ?: -1]?.takeIf { it.shipmentId == s.id } ?: fail(404, "Package not found in ${s.shipmentNo}")
            if (!item.photos.removeIf { it.id == v[2].toIntOrNull() }) fail(404, "Photo not found")
            item.updatedAt = now(); touch(s)
            ok { put("remaining", item.photos.size) }
        }
        route("POST", "receiving/daily-report/*/add-label") { r, v ->
            val (s, _) = openRow(r, v[0])
            idempotent(r, "label", {
                val first = st.itemsOf(s.id).first()
                st.addItem(s, first.itemType, first.description) {
                    categoryId = first.categoryId; receivedAt = first.receivedAt; conditionNotes = "Extra label"
                }.also { touch(s) }.id
            }) { id, status -> val i = st.items.getValue(id); ok(status) { put("item_code", i.itemCode); put("item", st.itemJson(i)) } }
        }

        // ---- storage, payments, delivery ----
        route("GET", "storage/locations") { _, _ -> ok { putArray("locations", st.storageLocations.values.map { st.locationJson(it) }) } }
        route("POST", "storage/place") { r, _ ->
            val item = st.items[r.int("item_id") ?: -1] ?: fail(404, "Package not found")
            val loc = st.storageLocations[r.int("location_id") ?: -1] ?: fail(404, "Storage location not found")
            val s = st.shipments.getValue(item.shipmentId)
            if (item.status == "delivered") fail(409, "Package ${item.itemCode} was already delivered")
            if (s.status !in AT_DESTINATION) fail(409, "Package ${item.itemCode} has not arrived at destination")
            if (loc.agencyId != s.destinationAgencyId) fail(422, "Location ${loc.label} belongs to another agency")
            item.status = "in_storage"; item.storageLocationId = loc.id; item.updatedAt = now()
            st.storageMoves += StorageMove(item.id, loc.id, r.str("notes"), by = r.me().id)
            if (st.itemsOf(s.id).all { it.status == "in_storage" }) s.status = "ready_for_pickup"
            touch(s)
            ok { put("item", st.itemJson(item)); put("shipment", st.shipmentJson(s)) }
        }
        route("POST", "payments") { r, _ ->
            val inv = st.invoices[r.int("invoice_id") ?: -1] ?: fail(404, "Invoice not found")
            val amount = r.num("amount") ?: fail(422, "The amount is required")
            if (amount <= 0) fail(422, "The amount must be greater than zero")
            val balance = st.balance(inv)
            if (balance <= 0.009) fail(409, "Invoice ${inv.invoiceNo} is already paid")
            if (amount > balance + 0.009) fail(422, "The amount exceeds the balance of ${"%.2f".format(java.util.Locale.ROOT, balance)} ${inv.currency}")
            val p = st.addPayment(inv, amount, r.str("method").ifBlank { "cash" }, r.str("notes"), r.me().id)
            st.shipments[inv.shipmentId]?.let { touch(it) }
            ok(201) { put("payment", st.paymentJson(p)); put("balance", st.balance(inv)); put("invoice", st.invoiceJson(inv)) }
        }
        route("POST", "delivery") { r, _ ->
            val s = st.shipments[r.int("shipment_id") ?: -1] ?: fail(404, "Shipment not found")
            if (s.status == "delivered") fail(409, "Shipment ${s.shipmentNo} was already delivered")
            if (s.status !in AT_DESTINATION) fail(409, "Shipment ${s.shipmentNo} has not arrived at destination")
            val receiver = r.str("receiver_name")
            if (receiver.isBlank()) fail(422, "The receiver's name is required")
            if (r.str("receiver_id_number").isBlank()) fail(422, "The receiver's ID number is required")
            val idPhoto = r.file("id_photo") ?: fail(422, "A photo of the receiver's ID is required")
            val handover = r.file("handover_photo") ?: fail(422, "A handover photo is required")
            val signature = r.str("signature_data")
            val signatureBytes = signature.takeIf { it.startsWith("data:image/") && it.contains("base64,") }
                ?.let { runCatching { Base64.getDecoder().decode(it.substringAfter("base64,")) }.getOrNull() }
                ?.takeIf { it.isNotEmpty() } ?: fail(422, "The receiver's signature is required")
            val items = st.itemsOf(s.id)
            val expected = items.map { it.itemCode.uppercase() }.toSet()
            val scanned = r.str("scanned_codes").split(',').map { it.trim().uppercase() }.filter { it.isNotEmpty() }.toSet()
            val unknown = scanned - expected
            if (unknown.isNotEmpty()) fail(422, "Not in shipment ${s.shipmentNo}: ${unknown.joinToString(", ")}")
            val missing = expected - scanned
            val approve = r.flag("approve_missing")
            if (missing.isNotEmpty() && !approve) fail(422, "Missing packages: ${missing.sorted().joinToString(", ")}")
            if (missing.isNotEmpty() && r.str("missing_reason").isBlank()) fail(422, "A reason for the missing packages is required")
            val direct = r.flag("direct_handover")
            if (!direct && items.any { it.status != "in_storage" }) fail(409, "All packages must be placed in storage before delivery")
            val balance = st.finalInvoice(s.id)?.let { st.balance(it) } ?: 0.0
            if (balance > 0.009) fail(409, "A balance of ${"%.2f".format(java.util.Locale.ROOT, balance)} ${st.finalInvoice(s.id)!!.currency} must be paid before delivery")
            val pod = "$MEDIA/documents/pod/${s.shipmentNo}.pdf"
            val d = Delivery(st.nextId("delivery"), s.id, receiver, r.str("receiver_id_type").ifBlank { "national_id" }, r.str("receiver_id_number"),
                scanned.sorted(), missing.sorted(), r.str("missing_reason"), direct,
                st.storeMedia("delivery", idPhoto.bytes, idPhoto.contentType, idPhoto.fileName),
                st.storeMedia("delivery", handover.bytes, handover.contentType, handover.fileName),
                st.storeMedia("signatures", signatureBytes, "image/png"), r.str("notes"), pod, deliveredBy = r.me().id)
            st.deliveries[d.id] = d
            items.forEach { if (it.itemCode.uppercase() in scanned || approve) { it.status = "delivered"; it.updatedAt = now() } }
            s.status = "delivered"; s.completedAt = now(); touch(s)
            ok(201) { put("pod_url", pod); put("shipment", st.shipmentJson(s)); putArray("missing_codes", d.missingCodes) }
        }

        // ---- receipt (BON) settings ----
        route("GET", "bon-receipt-settings", Access.ANY_USER) { r, _ ->
            if (r.query["version"]?.toLongOrNull() == st.bonVersion) ok { put("unchanged", true); put("version", st.bonVersion) }
            else ok { put("version", st.bonVersion); put("settings", JSONObject(st.bonSettings.toString())) }
        }
        route("POST", "bon-receipt-settings") { r, _ ->
            if (r.me().role !in ADMIN_ROLES) fail(403, "Administrator access required")
            val base = r.json.optLong("version", 0)
            if (base < st.bonVersion) fail(409, "The receipt settings changed on the server (version ${st.bonVersion}); reload them first")
            val incoming = r.json.optJSONObject("settings") ?: fail(422, "settings are required")
            if (incoming.optString("company_name").isBlank()) fail(422, "The company name is required")
            BON_KEYS.filter { it != "logo_url" && it != "logo_version" && incoming.has(it) }.forEach { st.bonSettings.put(it, incoming.optString(it)) }
            st.bonVersion++
            ok { put("version", st.bonVersion); put("settings", JSONObject(st.bonSettings.toString())) }
        }
        route("POST", "bon-receipt-settings/logo") { r, _ ->
            if (r.me().role !in ADMIN_ROLES) fail(403, "Administrator access required")
            val logo = r.file("logo") ?: fail(422, "A logo file is required")
            val type = logo.contentType.lowercase()
            if (type != "image/png" && type != "image/jpeg") fail(422, "The logo must be PNG or JPEG")
            if (logo.bytes.size > 2_000_000) fail(422, "The logo exceeds 2 MB")
            st.bonVersion++
            val path = "/bon/logo-v${st.bonVersion}.${if (type == "image/png") "png" else "jpg"}"
            st.logos[path] = Media(logo.bytes, type)
            st.bonSettings.put("logo_url", LOGO_HOST + path).put("logo_version", st.bonVersion.toString())
            ok { put("version", st.bonVersion); put("settings", JSONObject(st.bonSettings.toString())) }
        }
    }

    // ---- daily receiving report ----
    /** Shipments whose first package was received on [date], at the user's agency unless the user sees all branches. */
    private fun dailyShipments(date: String, user: User): List<Shipment> = st.shipments.values.filter { s ->
        receivedDate(s) == date && (user.scope == "all" || user.agencyId <= 0 || s.originAgencyId == user.agencyId)
    }

    private fun openRow(r: Req, shipmentId: String): Pair<Shipment, DailyRow> {
        val s = shipment(shipmentId)
        val date = receivedDate(s) ?: fail(422, "Shipment ${s.shipmentNo} has no received packages")
        val asked = r.str("date")
        if (asked.isNotBlank() && asked != date) fail(422, "Shipment ${s.shipmentNo} is on the report of $date, not $asked")
        if (st.dailyDays[date]?.closed == true) fail(409, "The report of $date is closed")
        return s to st.dailyRows.getOrPut(s.id) { DailyRow(s.id) }
    }

    private fun dailyRowJson(s: Shipment, dateHint: String): JSONObject {
        val row = st.dailyRows[s.id] ?: DailyRow(s.id)
        val o = row.overrides
        val items = st.itemsOf(s.id)
        val customer = st.customers[s.customerId]
        val container = s.containerId?.let { st.containers[it] }
        fun text(k: String, default: String) = if (o.has(k)) o.optString(k) else default
        fun number(k: String, default: Double?): Any = if (o.has(k)) o.opt(k) ?: JSONObject.NULL else default ?: JSONObject.NULL
        return JSONObject().put("shipment_id", s.id).put("shipment_no", s.shipmentNo).put("receipt_no", "BON-${s.shipmentNo}")
            .put("date", receivedDate(s) ?: dateHint).put("customer_name", customer?.fullName ?: "").put("phone", customer?.phone ?: "")
            .put("email", customer?.email ?: "")
            .put("goods_name", text("goods_name", items.joinToString(", ") { it.description }.take(120)))
            .put("classification", text("classification", items.firstOrNull()?.let { st.categories[it.categoryId]?.nameEn ?: it.itemType } ?: ""))
            .put("express_no", text("express_no", "")).put("quantity", items.sumOf { it.quantity })
            .put("quantity_override", if (o.has("quantity_override") && !o.isNull("quantity_override")) o.optInt("quantity_override") else JSONObject.NULL)
            .put("cbm", number("cbm", st.totalCbm(s.id))).put("weight_kg", number("weight_kg", items.sumOf { it.weightKg }.round(2)))
            .put("warehouse_fee", number("warehouse_fee", null)).put("shipping_mark", text("shipping_mark", customer?.customerNo ?: ""))
            .put("container_number", text("container_number", container?.containerNumber ?: ""))
            .put("loading_date", text("loading_date", container?.shippingDate ?: "")).put("notes", text("notes", ""))
            .put("photo_url", items.firstNotNullOfOrNull { it.photos.firstOrNull()?.url } ?: "")
            .put("reviewed", row.reviewed).put("handed_off", row.handedOff)
            .putArray("items", items.map { i ->
                JSONObject().put("id", i.id).put("item_code", i.itemCode).put("item_type", i.itemType).put("description", i.description)
                    .put("quantity", i.quantity).put("cbm", i.cbm).put("weight_kg", i.weightKg).put("photo_url", i.photos.firstOrNull()?.url ?: "")
                    .putArray("photo_urls", i.photos.map { it.url }).put("length_cm", i.lengthCm).put("width_cm", i.widthCm)
                    .put("height_cm", i.heightCm).put("car_year", i.carYear).put("car_make", i.carMake).put("car_model", "")
                    .put("photo_records", JSONArray().apply { i.photos.forEach { put(JSONObject().put("id", it.id).put("url", it.url)) } })
            })
    }

    private fun dailyReport(date: String, user: User): JSONObject {
        val rows = dailyShipments(date, user).sortedBy { it.id }
        val day = st.dailyDays[date]
        return JSONObject().put("ok", true).put("date", date).put("agency_id", user.agencyId).put("closed", day?.closed == true)
            .put("reviewed", rows.count { st.dailyRows[it.id]?.reviewed == true }).put("total", rows.size)
            .put("late_count", if (day?.closed == true) rows.count { st.dailyRows[it.id]?.handedOff != true } else 0)
            .putArray("rows", rows.map { dailyRowJson(it, date) })
    }
}
