/*
 * Stand-in for the cargo backend, for the app's tests and for the start command. The real backend
 * can't be had here; this small server takes its place, holding its data in memory (seeded below
 * in StubState) and computing every answer from that data.
 *
 * It answers, on 127.0.0.1:443 over TLS, the four hosts the app uses:
 *   https://freight-portal.example/api/v1/...       the REST API (StubApi.kt)
 *   https://media.example/uploads/..., /documents/  uploaded photos, generated PDFs (BON, invoice, POD, manifest)
 *   https://logo-host.example/bon/...               the receipt logo
 *   https://updates.example/app-updates/latest.php  the app update check, and the file it names
 * The names resolve to 127.0.0.1 through the JVM setting -Djdk.net.hosts.file=stubs/hosts.
 *
 * TLS: at start, target/stub-tls/server.p12 (key and certificate for the names above) and
 * target/stub-tls/truststore.p12 (that certificate; readable without a password, store password
 * "changeit") are made with the JDK's keytool when missing (never committed). The directory is
 * -Dcargostub.tls.dir, else the folder of -Djavax.net.ssl.trustStore when that names a
 * truststore.p12, else target/stub-tls under the working directory. A client JVM trusts the server with
 * -Djavax.net.ssl.trustStore=target/stub-tls/truststore.p12 (-Djavax.net.ssl.trustStoreType=PKCS12);
 * when that property is unset, start() sets it to this truststore, which works as long as nothing
 * in the JVM has used TLS before start(). Under Robolectric (Conscrypt installed as the first
 * security provider) the server uses Conscrypt's TLS engine, since the JDK's then fails to start.
 *
 * Seeded users (username / password):
 *   admin / admin123              system_admin, all permissions ("*"), office, all branches
 *   receiver / receive123         warehouse agent (receiving crew), origin: shipments.create, items.add,
 *                                 customers.view, items.view, labels.print
 *   loader / load123              loading agent, origin: containers.view, containers.status
 *   storekeeper / store123        storekeeper, destination: delivery.view, delivery.manage, storage.view,
 *                                 storage.manage, payments.manage, containers.view, containers.status
 *                                 (unloads arrived containers)
 *   office / office123            office manager, office: shipments, customers, invoices, quotes, payments
 *   client / client123            customer account (account_type customer) of customer Jean Mukendi;
 *                                 login also takes a user's email or phone (jean@example.com, +243810000001)
 * Seeded data: agencies GZ (origin, id 1) and KIN (destination, id 2); five categories; two CBM rates;
 * four storage locations at KIN; customers Jean Mukendi, Grace Ilunga, Li Wei Trading; shipments
 * SH1001 (receiving today, 2 packages SH1001-01/-02), SH1002 (received, invoiced and unpaid, in open
 * container CNT-001), SH1003 (at KIN in arrived container CNT-002, stored, balance 430 USD), SH1004
 * (at KIN in CNT-002, paid, packages not yet unloaded or stored); receipt settings at version 1.
 *
 * Use from tests: StubServer.start() (idempotent; the first call in a JVM binds the port, later calls,
 * also from another Robolectric sandbox, reuse it and answer from their own copy of the state),
 * StubServer.state (the data: users, customers, shipments, items, containers, invoices, payments,
 * deliveries, daily report rows, media, bonSettings, update, and `requests`, the log of calls;
 * synchronize on it when reading while the app runs), StubServer.state.issueToken(username),
 * StubServer.reset() (reseed), StubServer.stop(). Alone: run cargostub.StubServerKt (main), which blocks.
 * Only one JVM can hold 127.0.0.1:443; parallel test runs need their own network namespace (unshare -n).
 */
package cargostub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.lang.management.ManagementFactory
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.KeyStore
import java.security.Security
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.management.ObjectName
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/** JMX holder of the running server, so every class loader in the JVM (Robolectric sandboxes) finds the same one. */
interface ServerHolderMBean { val server: Any? }
class ServerHolder(override val server: Any?) : ServerHolderMBean

object StubServer {
    const val PASSWORD = "changeit"
    val tlsDir: File get() = File(System.getProperty("cargostub.tls.dir")
        ?: System.getProperty("javax.net.ssl.trustStore")?.takeIf { it.endsWith("truststore.p12") }?.let { File(it).absoluteFile.parent }
        ?: "target/stub-tls").absoluteFile
    val keystore: File get() = File(tlsDir, "server.p12")
    val truststore: File get() = File(tlsDir, "truststore.p12")
    val hosts = listOf("freight-portal.example", "media.example", "logo-host.example", "updates.example", "www.updates.example")

    /** The data this server holds (this class loader's copy); tests read and change it. */
    val state = StubState()
    private val api = StubApi(state)
    private val name = ObjectName("cargostub:type=StubServer")
    private val handler = HttpHandler { ex -> serve(ex) }

    fun start(): StubServer {
        val mbs = ManagementFactory.getPlatformMBeanServer()
        synchronized(mbs) {
            ensureTls()
            if (System.getProperty("javax.net.ssl.trustStore") == null) {
                System.setProperty("javax.net.ssl.trustStore", truststore.path)
                System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
                System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD)
            }
            val server = (if (mbs.isRegistered(name)) mbs.getAttribute(name, "Server") as HttpsServer else null) ?: create().also {
                mbs.registerMBean(ServerHolder(it), name)
            }
            // Whichever copy of this class started last answers: its state is the one its tests see.
            runCatching { server.removeContext("/") }
            server.createContext("/", handler)
        }
        return this
    }

    fun stop() {
        val mbs = ManagementFactory.getPlatformMBeanServer()
        synchronized(mbs) {
            if (!mbs.isRegistered(name)) return
            (mbs.getAttribute(name, "Server") as HttpsServer).stop(0)
            mbs.unregisterMBean(name)
        }
    }

    /** Drops everything the tests did and puts the seed back (tokens included). */
    fun reset() = state.reset()

    private fun create(): HttpsServer {
        val ks = KeyStore.getInstance("PKCS12", "SUN").apply { keystore.inputStream().use { load(it, PASSWORD.toCharArray()) } }
        val kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(ks, PASSWORD.toCharArray()) }
        // Under Robolectric, Conscrypt is the first security provider, and the JDK's own TLS engine
        // then fails to initialise (its EC tables go through Conscrypt); Conscrypt's engine serves then.
        val conscrypt = Security.getProviders().firstOrNull { it.name.startsWith("Conscrypt") }
        val ssl = (if (conscrypt != null) SSLContext.getInstance("TLS", conscrypt) else SSLContext.getInstance("TLS", "SunJSSE"))
            .apply { init(kmf.keyManagers, null, null) }
        val server = try {
            HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 64)
        } catch (e: java.net.BindException) {
            throw IllegalStateException("127.0.0.1:443 is taken: another stub server or test JVM is running", e)
        }
        server.httpsConfigurator = HttpsConfigurator(ssl)
        server.executor = Executors.newFixedThreadPool(8) { r -> Thread(r, "cargostub").apply { isDaemon = true } }
        // Started from a daemon thread, so the server's dispatcher thread is a daemon too and
        // never keeps a test JVM alive.
        Thread { server.start() }.apply { isDaemon = true; start(); join() }
        return server
    }

    private fun ensureTls() {
        if (keystore.isFile && truststore.isFile) return
        tlsDir.mkdirs()
        val tmp = Files.createTempDirectory(tlsDir.toPath(), "gen").toFile()
        try {
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            val san = hosts.joinToString(",") { "dns:$it" } + ",ip:127.0.0.1"
            val ks = File(tmp, "server.p12").path
            val cert = File(tmp, "server.crt").path
            val ts = File(tmp, "truststore.p12").path
            fun run(vararg args: String) {
                val p = ProcessBuilder(listOf(keytool) + args).redirectErrorStream(true).start()
                val out = p.inputStream.bufferedReader().readText()
                check(p.waitFor(120, TimeUnit.SECONDS) && p.exitValue() == 0) { "keytool ${args.first()} failed: $out" }
            }
            run("-genkeypair", "-alias", "cargostub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=freight-portal.example, O=Cargo stand-in", "-ext", "SAN=$san",
                "-keystore", ks, "-storetype", "PKCS12", "-storepass", PASSWORD, "-keypass", PASSWORD)
            run("-exportcert", "-alias", "cargostub", "-keystore", ks, "-storepass", PASSWORD, "-rfc", "-file", cert)
            run("-J-Dkeystore.pkcs12.certProtectionAlgorithm=NONE", "-J-Dkeystore.pkcs12.macAlgorithm=NONE",
                "-importcert", "-noprompt", "-alias", "cargostub", "-file", cert, "-keystore", ts, "-storetype", "PKCS12", "-storepass", PASSWORD)
            Files.move(File(ks).toPath(), keystore.toPath(), StandardCopyOption.REPLACE_EXISTING)
            Files.move(File(ts).toPath(), truststore.toPath(), StandardCopyOption.REPLACE_EXISTING)
        } finally {
            tmp.deleteRecursively()
        }
    }

    private fun serve(ex: HttpExchange) {
        try {
            val host = ex.requestHeaders.getFirst("Host").orEmpty().substringBefore(':').lowercase()
            val path = ex.requestURI.rawPath
            when (host) {
                "media.example" -> serveMedia(ex, path)
                "logo-host.example" -> serveFile(ex, "$host$path") { state.logos[path] }
                "updates.example", "www.updates.example" -> serveUpdates(ex, host, path)
                else -> serveApi(ex, path)
            }
        } catch (e: Throwable) {
            runCatching { sendJson(ex, 500, errorJson("Stub server error: $e")) }
        } finally {
            ex.close()
        }
    }

    private fun serveApi(ex: HttpExchange, path: String) {
        if (!path.startsWith("/api/v1/")) return sendJson(ex, 404, errorJson("Not found"))
        val segments = path.removePrefix("/api/v1/").trimEnd('/').split('/').map { decode(it) }
        val reply = try {
            val req = Req(ex, segments)
            synchronized(state) {
                state.requests += "${req.method} ${segments.joinToString("/")}"
                api.handle(req)
            }
        } catch (e: ApiError) {
            Reply(e.status, errorJson(e.message))
        }
        sendJson(ex, reply.status, reply.json)
    }

    private fun serveFile(ex: HttpExchange, logged: String, find: () -> Media?) {
        val media = synchronized(state) { state.requests += "${ex.requestMethod} $logged"; find() }
        if (media == null) sendJson(ex, 404, errorJson("File not found")) else send(ex, 200, media.bytes, media.contentType)
    }

    private fun serveMedia(ex: HttpExchange, path: String) = serveFile(ex, "media.example$path") {
        state.media[path] ?: Regex("^/documents/(bon|invoice|pod|manifest)/([^/]+)\\.pdf$").find(path)?.let { m ->
            val (kind, key) = m.destructured
            val lines: List<String>? = when (kind) {
                "bon" -> state.shipmentByNo(key)?.let { s ->
                    listOf("Receipt BON-${s.shipmentNo}", "Customer: ${state.customers[s.customerId]?.fullName}") +
                        state.itemsOf(s.id).map { "${it.itemCode}  ${it.description}  ${it.cbm} m3" }
                }
                "invoice" -> state.invoices.values.firstOrNull { it.invoiceNo == key }?.let { inv ->
                    listOf("Invoice ${inv.invoiceNo}", "Shipment: ${state.shipments[inv.shipmentId]?.shipmentNo}",
                        "Total: ${inv.total} ${inv.currency}", "Balance: ${state.balance(inv)} ${inv.currency}")
                }
                "pod" -> state.shipmentByNo(key)?.let { s -> state.deliveries.values.firstOrNull { it.shipmentId == s.id }?.let { d ->
                    listOf("Proof of delivery ${s.shipmentNo}", "Receiver: ${d.receiverName} (${d.receiverIdType} ${d.receiverIdNumber})",
                        "Delivered: ${d.deliveredAt}", "Packages: ${d.scannedCodes.joinToString(", ")}")
                } }
                else -> state.containers.values.firstOrNull { it.code == key }?.let { c ->
                    listOf("Manifest ${c.code} ${c.containerNumber}", "Status: ${c.status}") +
                        state.shipmentsIn(c.id).map { "${it.shipmentNo}  ${state.customers[it.customerId]?.fullName}  ${state.totalCbm(it.id)} m3" }
                }
            }
            lines?.let { Media(simplePdf(it), "application/pdf") }
        }
    }

    private fun serveUpdates(ex: HttpExchange, host: String, path: String) {
        val u = state.update
        if (path == "/app-updates/latest.php") {
            synchronized(state) { state.requests += "GET $host$path" }
            val json = if (u.error != null) errorJson(u.error!!) else if (!u.available) ok { put("available", false) }.json else ok {
                put("available", true); put("serial", u.serial); put("file", u.file); put("url", "$UPDATES/app-updates/${u.file}")
                put("size", u.size ?: u.bytes.size.toLong()); put("modified_at", u.modifiedAt)
            }.json
            return sendJson(ex, 200, json)
        }
        serveFile(ex, "$host$path") {
            if (u.available && path.equals("/app-updates/${u.file}", true)) Media(u.bytes, "application/vnd.android.package-archive") else null
        }
    }
}

fun main() {
    StubServer.start()
    println("Cargo stand-in listening on https://127.0.0.1:443 for ${StubServer.hosts.joinToString(", ")}")
    println("Truststore: ${StubServer.truststore} (password ${StubServer.PASSWORD})")
    Thread.currentThread().join()
}
