/*
 * Turns an HttpExchange into a Req: the body is read at construction, while the JSON or multipart
 * form is parsed lazily according to Content-Type, and str, num, int and flag look in multipart
 * fields before the JSON body. Handlers report failures by throwing ApiError through fail; a Reply
 * built with ok or errorJson is written by sendJson, which sends "no-store" and sends only headers
 * for HEAD. A malformed JSON body or multipart body fails with status 400. solidPng and simplePdf
 * produce a solid-colour PNG and a one-page PDF in memory. buildUpdateApk runs aapt in a temporary
 * directory and falls back to a zip holding the plain manifest when aapt fails, and it always
 * deletes that directory afterwards.
 */
package cargostub

import com.sun.net.httpserver.HttpExchange
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URLDecoder
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import java.util.zip.CRC32
import java.util.zip.Deflater
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject

// Request/response plumbing of the stand-in: errors, JSON and multipart bodies, and the few
// binary files it makes itself (PNG, PDF, update APK).

/** Thrown by a handler; answered as a non-2xx status with both "error" and "message". */
class ApiError(val status: Int, override val message: String) : RuntimeException(message)

class Upload(val field: String, val fileName: String, val contentType: String, val bytes: ByteArray)

class Reply(val status: Int, val json: JSONObject)

fun ok(status: Int = 200, build: JSONObject.() -> Unit = {}): Reply =
    Reply(status, JSONObject().put("ok", true).apply(build))

fun errorJson(message: String): JSONObject = JSONObject().put("ok", false).put("error", message).put("message", message)

fun fail(status: Int, message: String): Nothing = throw ApiError(status, message)

fun decode(s: String): String = URLDecoder.decode(s, "UTF-8")

class Req(val ex: HttpExchange, val segments: List<String>) {
    val method: String = ex.requestMethod.uppercase()
    val body: ByteArray = ex.requestBody.readBytes()
    val query: Map<String, String> = (ex.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }
        .associate { decode(it.substringBefore('=')) to decode(it.substringAfter('=', "")) }
    private val contentType = ex.requestHeaders.getFirst("Content-Type").orEmpty()
    var user: User? = null

    val json: JSONObject by lazy {
        if (!contentType.startsWith("application/json", true) || body.isEmpty()) JSONObject()
        else runCatching { JSONObject(String(body, Charsets.UTF_8)) }.getOrElse { fail(400, "Malformed JSON body") }
    }
    private val multipart: Pair<Map<String, String>, List<Upload>> by lazy {
        if (!contentType.startsWith("multipart/", true)) emptyMap<String, String>() to emptyList()
        else parseMultipart(body, contentType.substringAfter("boundary=", "").substringBefore(';').trim('"', ' '))
    }
    val files: List<Upload> get() = multipart.second
    fun file(field: String): Upload? = files.firstOrNull { it.field == field && it.bytes.isNotEmpty() }
    fun has(key: String): Boolean = multipart.first.containsKey(key) || (json.has(key) && !json.isNull(key))

    /** A text value from a multipart field or a JSON body, trimmed; "" when absent. */
    fun str(key: String): String = (multipart.first[key] ?: if (json.isNull(key)) "" else json.optString(key, "")).trim()
    fun num(key: String): Double? = str(key).toDoubleOrNull()?.takeIf { it.isFinite() }
    fun int(key: String): Int? = str(key).toDoubleOrNull()?.toInt()
    fun flag(key: String): Boolean = str(key).lowercase() in setOf("1", "true", "yes", "on")
}

private fun indexOf(hay: ByteArray, needle: ByteArray, from: Int): Int {
    var i = from
    val last = hay.size - needle.size
    outer@ while (i <= last) {
        for (j in needle.indices) if (hay[i + j] != needle[j]) { i++; continue@outer }
        return i
    }
    return -1
}

/** multipart/form-data: text parts become fields, parts with a filename become uploads. */
fun parseMultipart(body: ByteArray, boundary: String): Pair<Map<String, String>, List<Upload>> {
    if (boundary.isEmpty()) fail(400, "Multipart body without boundary")
    val fields = LinkedHashMap<String, String>()
    val files = mutableListOf<Upload>()
    val delimiter = "--$boundary".toByteArray(Charsets.ISO_8859_1)
    val next = "\r\n--$boundary".toByteArray(Charsets.ISO_8859_1)
    var pos = indexOf(body, delimiter, 0).takeIf { it >= 0 } ?: fail(400, "Malformed multipart body")
    pos += delimiter.size
    while (pos + 1 < body.size && !(body[pos] == '-'.code.toByte() && body[pos + 1] == '-'.code.toByte())) {
        pos += 2 // CRLF after the delimiter
        val headerEnd = indexOf(body, "\r\n\r\n".toByteArray(), pos).takeIf { it >= 0 } ?: fail(400, "Malformed multipart part")
        val headers = String(body, pos, headerEnd - pos, Charsets.UTF_8).split("\r\n")
        val end = indexOf(body, next, headerEnd + 4).takeIf { it >= 0 } ?: fail(400, "Unterminated multipart part")
        val data = body.copyOfRange(headerEnd + 4, end)
        val disposition = headers.firstOrNull { it.startsWith("content-disposition", true) }.orEmpty()
        fun param(name: String) = Regex("""(?i);\s*$name="([^"]*)"""").find(disposition)?.groupValues?.get(1)
        val name = param("name") ?: ""
        val fileName = param("filename")
        if (fileName == null) fields[name] = String(data, Charsets.UTF_8)
        else {
            val type = headers.firstOrNull { it.startsWith("content-type", true) }?.substringAfter(':')?.trim().orEmpty()
            files += Upload(name, fileName, type.ifBlank { "application/octet-stream" }, data)
        }
        pos = end + next.size
    }
    return fields to files
}

fun send(ex: HttpExchange, status: Int, bytes: ByteArray, contentType: String) {
    ex.responseHeaders.set("Content-Type", contentType)
    ex.responseHeaders.set("Cache-Control", "no-store")
    if (ex.requestMethod.equals("HEAD", true)) { ex.sendResponseHeaders(status, -1); ex.close(); return }
    ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
    ex.responseBody.use { it.write(bytes) }
}

fun sendJson(ex: HttpExchange, status: Int, json: JSONObject) =
    send(ex, status, json.toString().toByteArray(Charsets.UTF_8), "application/json; charset=utf-8")

fun JSONObject.putArray(key: String, list: Iterable<Any?>): JSONObject = put(key, JSONArray().apply { list.forEach { put(it) } })

fun Double.round(places: Int): Double = java.math.BigDecimal(this).setScale(places, java.math.RoundingMode.HALF_UP).toDouble()

/** A solid-colour PNG of the given size (used for seeded photos and the seeded receipt logo). */
fun solidPng(width: Int, height: Int, rgb: Int): ByteArray {
    val raw = ByteArrayOutputStream()
    repeat(height) {
        raw.write(0)
        repeat(width) { raw.write(rgb shr 16 and 0xFF); raw.write(rgb shr 8 and 0xFF); raw.write(rgb and 0xFF) }
    }
    val deflater = Deflater().apply { setInput(raw.toByteArray()); finish() }
    val compressed = ByteArrayOutputStream().apply { val buf = ByteArray(4096); while (!deflater.finished()) write(buf, 0, deflater.deflate(buf)) }.toByteArray()
    val out = ByteArrayOutputStream()
    out.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
    fun chunk(type: String, data: ByteArray) {
        fun int(v: Int) = byteArrayOf((v ushr 24).toByte(), (v ushr 16).toByte(), (v ushr 8).toByte(), v.toByte())
        out.write(int(data.size))
        val typed = type.toByteArray(Charsets.ISO_8859_1) + data
        out.write(typed)
        out.write(int(CRC32().apply { update(typed) }.value.toInt()))
    }
    val header = ByteArray(13).also {
        val w = byteArrayOf((width ushr 24).toByte(), (width ushr 16).toByte(), (width ushr 8).toByte(), width.toByte())
        val h = byteArrayOf((height ushr 24).toByte(), (height ushr 16).toByte(), (height ushr 8).toByte(), height.toByte())
        w.copyInto(it, 0); h.copyInto(it, 4); it[8] = 8; it[9] = 2
    }
    chunk("IHDR", header)
    chunk("IDAT", compressed)
    chunk("IEND", ByteArray(0))
    return out.toByteArray()
}

/** A one-page PDF listing the given lines (receipts, invoices, proofs of delivery, manifests). */
fun simplePdf(lines: List<String>): ByteArray {
    fun esc(s: String) = s.filter { it.code in 32..126 }.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")
    val text = lines.mapIndexed { i, l -> "BT /F1 ${if (i == 0) 16 else 11} Tf 50 ${790 - i * 20} Td (${esc(l)}) Tj ET" }.joinToString("\n")
    val objects = listOf(
        "<< /Type /Catalog /Pages 2 0 R >>",
        "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
        "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
        "<< /Length ${text.length} >>\nstream\n$text\nendstream",
        "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
    )
    val sb = StringBuilder("%PDF-1.4\n")
    val offsets = objects.mapIndexed { i, body -> sb.length.also { sb.append("${i + 1} 0 obj\n$body\nendobj\n") } }
    val xref = sb.length
    sb.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
    offsets.forEach { sb.append("%010d 00000 n \n".format(it)) }
    sb.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
    return sb.toString().toByteArray(Charsets.ISO_8859_1)
}

/**
 * The update file. With Debian's aapt and android-framework-res (which the build installs) it is a
 * real, unsigned APK holding only a compiled manifest of [packageName]; without them it is a zip
 * with a plain-text manifest. Robolectric's package parser reads the APK's package name, but gives
 * null when signing certificates are asked for (as the app asks, even for signed APKs), so an update
 * test registers the downloaded file (cacheDir/app-updates/<file>) with
 * shadowOf(packageManager).setPackageArchiveInfo(path, PackageInfo().apply { packageName = ... }).
 */
fun buildUpdateApk(packageName: String, versionCode: Long): ByteArray {
    val manifest = """<?xml version="1.0" encoding="utf-8"?>
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="$packageName"
    android:versionCode="$versionCode" android:versionName="$versionCode.0">
    <application android:label="update" />
</manifest>
"""
    val framework = File("/usr/share/android-framework-res/framework-res.apk")
    val dir = Files.createTempDirectory("cargostub-apk").toFile()
    try {
        File(dir, "AndroidManifest.xml").writeText(manifest)
        val out = File(dir, "update.apk")
        val built = runCatching {
            val p = ProcessBuilder(listOf("aapt", "package", "-f", "-M", File(dir, "AndroidManifest.xml").path) +
                (if (framework.isFile) listOf("-I", framework.path) else emptyList()) + listOf("-F", out.path))
                .redirectErrorStream(true).start()
            p.inputStream.readBytes()
            p.waitFor(60, TimeUnit.SECONDS) && p.exitValue() == 0 && out.isFile
        }.getOrDefault(false)
        if (built) return out.readBytes()
        return ByteArrayOutputStream().also { bytes ->
            ZipOutputStream(bytes).use { zip -> zip.putNextEntry(ZipEntry("AndroidManifest.xml")); zip.write(manifest.toByteArray()); zip.closeEntry() }
        }.toByteArray()
    } finally {
        dir.deleteRecursively()
    }
}
