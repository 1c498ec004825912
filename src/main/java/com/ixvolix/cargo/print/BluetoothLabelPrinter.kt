/*
 * Drives a Bluetooth label printer over an RFCOMM socket: it keeps one chosen printer in shared
 * preferences, opens or reuses a single socket, renders a shipment item into a TSPL bitmap job and
 * sends it. Public calls check permission and adapter state first. They then move to the IO
 * dispatcher and hold ioMutex while ensureConnected, probeTsplPrinter, writePayload and
 * readAndThrowImmediatePrinterError run in that order. The socket, its address and the mutex live
 * in the companion object, so every instance of the class shares one connection. Failures come
 * back as Result failures, thrown IOExceptions or AutoPrintResult values.
 */
package com.ixvolix.cargo.print

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.ixvolix.cargo.R
import com.ixvolix.cargo.core.Shipment
import com.ixvolix.cargo.core.ShipmentItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.Locale
import java.util.UUID

class BluetoothLabelPrinter(context: Context) {
    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val labelRenderer = ItemLabelRenderer(appContext)

    /**
     * Snapshot of the remembered printer as read back by savedPrinter; favorite and autoReconnect
     * default to true when never stored.
     */
    data class SavedPrinter(
        val address: String,
        val name: String,
        val favorite: Boolean = true,
        val autoReconnect: Boolean = true,
    )

    /**
     * Outcome of printWithRememberedPrinter, so callers can choose a UI action without catching
     * exceptions; NeedsReconnect carries a ready-to-show message.
     */
    sealed class AutoPrintResult {
        data class Printed(val printerName: String) : AutoPrintResult()
        data class NeedsReconnect(val message: String) : AutoPrintResult()
        object PermissionRequired : AutoPrintResult()
        object BluetoothOff : AutoPrintResult()
        object NoRememberedPrinter : AutoPrintResult()
    }

    /**
     * Looks the adapter up on every call instead of caching it; the result is null on a device
     * without Bluetooth.
     */
    private fun adapter(): BluetoothAdapter? {
        val manager = appContext.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        return manager.adapter
    }

    /**
     * From Android 12 (API 31) BLUETOOTH_CONNECT is a runtime permission; older versions have no
     * such check, so true is returned.
     */
    fun hasPermission(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ContextCompat.checkSelfPermission(appContext, Manifest.permission.BLUETOOTH_CONNECT) ==
                PackageManager.PERMISSION_GRANTED
        } else {
            true
        }
    }

    @SuppressLint("MissingPermission")
    fun isBluetoothEnabled(): Boolean = hasPermission() && adapter()?.isEnabled == true

    /**
     * Hides devices matched by isSunmiInnerPrinter and puts the saved printer first, then sorts by
     * display name; without permission the list is empty instead of throwing.
     */
    @SuppressLint("MissingPermission")
    fun pairedDevices(): List<BluetoothDevice> =
        if (!hasPermission()) emptyList()
        else adapter()?.bondedDevices
            .orEmpty()
            .filterNot { isSunmiInnerPrinter(it.safeName()) }
            .sortedWith(
                compareByDescending<BluetoothDevice> { it.address.equals(savedPrinter()?.address, true) }
                    .thenBy { it.safeName() },
            )

    fun savedPrinter(): SavedPrinter? {
        // A missing or blank address means nothing is remembered, and the other keys are ignored.
        val address = prefs.getString(KEY_ADDRESS, null)?.takeIf { it.isNotBlank() } ?: return null
        // Falls back to the address when no name was stored, so the result always has a non-empty
        // label.
        val name = prefs.getString(KEY_NAME, null).orEmpty().ifBlank { address }
        val favorite = prefs.getBoolean(KEY_FAVORITE, true)
        val autoReconnect = prefs.getBoolean(KEY_AUTO_RECONNECT, true)
        return SavedPrinter(address, name, favorite, autoReconnect)
    }

    @SuppressLint("MissingPermission")
    fun rememberPrinter(
        device: BluetoothDevice,
        favorite: Boolean = true,
        autoReconnect: Boolean = true,
    ) {
        // Without permission device.name could throw, so nothing is written at all rather than a
        // partial entry.
        if (!hasPermission()) return
        prefs.edit()
            .putString(KEY_ADDRESS, device.address)
            .putString(KEY_NAME, device.safeName())
            .putBoolean(KEY_FAVORITE, favorite)
            .putBoolean(KEY_AUTO_RECONNECT, autoReconnect)
            .apply()
    }

    fun setAutoReconnect(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_AUTO_RECONNECT, enabled).apply()
    }

    /**
     * Drops the live socket before wiping the keys, so a later connectedPrinterAddress call cannot
     * report the forgotten printer.
     */
    suspend fun clearRememberedPrinter() {
        disconnect()
        // clear() removes every key in this preferences file, favorite and auto_reconnect
        // included, not only the address.
        prefs.edit().clear().apply()
    }

    /**
     * Both reads happen under socketGuard so the socket and address come from the same
     * setActiveSocket call.
     */
    fun connectedPrinterAddress(): String? = synchronized(socketGuard) {
        if (activeSocket?.isConnected == true) activeAddress else null
    }

    fun isConnectedTo(address: String): Boolean = synchronized(socketGuard) {
        activeSocket?.isConnected == true && activeAddress.equals(address, true)
    }

    /** Prints with the remembered printer. */
    @SuppressLint("MissingPermission")
    suspend fun printWithRememberedPrinter(
        shipment: Shipment,
        item: ShipmentItem,
        packageIndex: Int = 1,
        totalPackages: Int = 1,
    ): AutoPrintResult {
        // Checks run cheapest first; each failure maps to its own AutoPrintResult rather than an
        // exception.
        if (!hasPermission()) return AutoPrintResult.PermissionRequired
        if (!isBluetoothEnabled()) return AutoPrintResult.BluetoothOff
        val saved = savedPrinter() ?: return AutoPrintResult.NoRememberedPrinter
        // With auto-reconnect off, printing goes ahead only over a socket that is already open to
        // this address.
        if (!saved.autoReconnect && !isConnectedTo(saved.address)) {
            return AutoPrintResult.NeedsReconnect(
                appContext.getString(R.string.printer_remember_off, saved.name),
            )
        }
        // The address must still be among the bonded devices; a printer unpaired in system
        // settings gives NeedsReconnect.
        val device = findBondedDevice(saved.address)
            ?: return AutoPrintResult.NeedsReconnect(
                appContext.getString(R.string.printer_unpaired, saved.name),
            )
        return try {
            // The printer is remembered already; saving it again would put back the default name
            // and flags in place of the saved ones.
            printLabel(
                device,
                shipment,
                item,
                remember = false,
                packageIndex = packageIndex,
                totalPackages = totalPackages,
            ).getOrThrow()
            AutoPrintResult.Printed(device.safeName())
        } catch (e: Exception) {
            AutoPrintResult.NeedsReconnect(
                readableConnectionError(
                    e,
                    appContext.getString(R.string.printer_print_failed, saved.name),
                ),
            )
        }
    }

    suspend fun printLabel(
        device: BluetoothDevice,
        shipment: Shipment,
        item: ShipmentItem,
        remember: Boolean = true,
        autoReconnect: Boolean = true,
        packageIndex: Int = 1,
        totalPackages: Int = 1,
    ): Result<Unit> = runCatching {
        // require throws IllegalArgumentException, which runCatching turns into a failed Result
        // carrying this message.
        require(hasPermission()) { appContext.getString(R.string.bt_permission_short) }
        require(isBluetoothEnabled()) { appContext.getString(R.string.bt_off_short) }
        require(!isSunmiInnerPrinter(device.safeName())) {
            "SUNMI InnerPrinter is not a TSPL Bluetooth label printer. Select SUNMI built-in under Printer Settings."
        }
        withContext(Dispatchers.IO) {
            ioMutex.withLock {
                // The label is built before any connection work, so a render failure never opens
                // or closes a socket.
                val data = buildTsplLabel(shipment, item, packageIndex, totalPackages)
                var socket = ensureConnected(device)
                // A reused socket may have gone stale; a silent probe forces a fresh connection
                // that must itself pass the probe.
                if (!probeTsplPrinter(socket)) {
                    closeActiveSocket()
                    socket = ensureConnected(device, forceNew = true, requireTsplProbe = true)
                }
                // One retry only: on any write or status error the socket is rebuilt and the job
                // is sent again, and a second failure escapes to runCatching.
                try {
                    writePayload(socket, data)
                    // Gives the printer time to answer before the status bytes are read.
                    Thread.sleep(180)
                    readAndThrowImmediatePrinterError(socket)
                } catch (first: Exception) {
                    closeActiveSocket()
                    socket = ensureConnected(device, forceNew = true, requireTsplProbe = true)
                    writePayload(socket, data)
                    Thread.sleep(180)
                    readAndThrowImmediatePrinterError(socket)
                }
            }
        }
        // Runs only after a successful send, so a failed print never overwrites the remembered
        // printer.
        if (remember) rememberPrinter(device, autoReconnect = autoReconnect)
    }

    suspend fun connect(
        device: BluetoothDevice,
        remember: Boolean,
        autoReconnect: Boolean,
    ): Result<Unit> = runCatching {
        require(hasPermission()) { appContext.getString(R.string.bt_permission_short) }
        require(isBluetoothEnabled()) { appContext.getString(R.string.bt_off_short) }
        require(!isSunmiInnerPrinter(device.safeName())) {
            "SUNMI InnerPrinter uses its native printing service. Select SUNMI built-in under Printer Settings."
        }
        withContext(Dispatchers.IO) {
            ioMutex.withLock {
                val socket = ensureConnected(device, forceNew = false, requireTsplProbe = false)
                // Other printers are accepted on a bare connect; devices matched by isAiyinAe420
                // must also answer the TSPL probe.
                if (device.isAiyinAe420() && !probeTsplPrinter(socket)) {
                    closeActiveSocket()
                    ensureConnected(device, forceNew = true, requireTsplProbe = true)
                }
            }
        }
        if (remember) rememberPrinter(device, autoReconnect = autoReconnect)
    }

    /** Connects, then saves the device as the label printer under [name]; throws on failure. */
    suspend fun connectAndSave(device: BluetoothDevice, name: String) {
        connect(device, remember = true, autoReconnect = true).getOrThrow()
        // Runs after rememberPrinter has stored the device name, so the caller's name replaces it;
        // a connect failure throws first and nothing is renamed.
        prefs.edit().putString(KEY_NAME, name).apply()
    }

    /** Sends a short TSPL test label to the saved printer; throws on failure. */
    suspend fun testPrint(printer: SavedPrinter) {
        require(hasPermission()) { appContext.getString(R.string.bt_permission_short) }
        require(isBluetoothEnabled()) { appContext.getString(R.string.bt_off_short) }
        val device = findBondedDevice(printer.address)
            ?: throw IOException(appContext.getString(R.string.printer_unpaired, printer.name))
        withContext(Dispatchers.IO) {
            ioMutex.withLock {
                // Unlike printLabel, this reuses whatever socket ensureConnected returns with no
                // probe or retry.
                val socket = ensureConnected(device)
                writePayload(socket, "SIZE 4 in,6 in\r\nGAP 3 mm,0\r\nCLS\r\nTEXT 40,40,\"4\",0,1,1,\"TEST\"\r\nPRINT 1,1\r\n".toByteArray(Charsets.US_ASCII))
                Thread.sleep(180)
                readAndThrowImmediatePrinterError(socket)
            }
        }
    }

    /**
     * Taking ioMutex stops the socket from closing in the middle of a print or probe.
     */
    suspend fun disconnect() = withContext(Dispatchers.IO) {
        ioMutex.withLock { closeActiveSocket() }
    }

    // ── internal ─────────────────────────────────────────────────────────────

    @SuppressLint("MissingPermission")
    private fun findBondedDevice(address: String): BluetoothDevice? {
        if (!hasPermission()) return null
        return adapter()?.bondedDevices?.firstOrNull { it.address.equals(address, ignoreCase = true) }
    }

    @SuppressLint("MissingPermission")
    private fun ensureConnected(
        device: BluetoothDevice,
        forceNew: Boolean = false,
        requireTsplProbe: Boolean = false,
    ): BluetoothSocket {
        // Reuse needs a connected socket to the same address, compared without regard to case;
        // forceNew skips reuse.
        synchronized(socketGuard) {
            if (!forceNew && activeSocket?.isConnected == true && activeAddress.equals(device.address, true)) {
                return activeSocket!!
            }
        }

        closeActiveSocket()
        // Cancels any running discovery before connecting; failures here are ignored.
        cancelDiscoveryIfAllowed()

        // Service UUIDs the device reports, minus SPP, which the first two attempts already cover;
        // distinct avoids trying a UUID twice.
        val advertised = device.uuids?.mapNotNull { it.uuid }?.filterNot { it == SPP_UUID }?.distinct().orEmpty()
        val attempts = mutableListOf<() -> BluetoothSocket>(
            { device.createInsecureRfcommSocketToServiceRecord(SPP_UUID) },
            { device.createRfcommSocketToServiceRecord(SPP_UUID) },
        )
        advertised.forEach { uuid ->
            attempts += { device.createInsecureRfcommSocketToServiceRecord(uuid) }
            attempts += { device.createRfcommSocketToServiceRecord(uuid) }
        }
        // Last resort: the hidden createRfcommSocket method opens RFCOMM channel 1 directly
        // through reflection.
        attempts += {
            val method = device.javaClass.getMethod("createRfcommSocket", Int::class.javaPrimitiveType)
            method.invoke(device, 1) as BluetoothSocket
        }

        // Attempts run in order: insecure SPP, secure SPP, each advertised UUID insecure then
        // secure, then channel 1. For a device advertising two extra UUIDs that is seven tries.
        var lastError: Throwable? = null
        for (createSocket in attempts) {
            val socket = try {
                createSocket()
            } catch (t: Throwable) {
                lastError = t
                continue
            }
            try {
                socket.connect()
                // Short pause after connect before the link is used or probed.
                Thread.sleep(220)
                // AE420 (or a requested probe): accept the channel only if it answers TSPL.
                if (requireTsplProbe || device.isAiyinAe420()) {
                    if (probeTsplPrinter(socket)) {
                        setActiveSocket(socket, device.address)
                        return socket
                    }
                    // A socket that connects but fails the probe is closed without updating
                    // lastError, so the final message comes from an earlier thrown error.
                    runCatching { socket.close() }
                    continue
                }
                setActiveSocket(socket, device.address)
                return socket
            } catch (t: Throwable) {
                lastError = t
                runCatching { socket.close() }
            }
        }
        // For devices matched by isAiyinAe420 the message is always the channel-failure text,
        // whatever error was last seen.
        val detail = if (device.isAiyinAe420()) {
            appContext.getString(R.string.printer_channel_failed)
        } else {
            readableConnectionError(lastError, appContext.getString(R.string.printer_connect_failed, device.safeName()))
        }
        throw IOException(detail, lastError)
    }

    @Suppress("MissingPermission")
    private fun cancelDiscoveryIfAllowed() {
        // Below Android 12 no scan permission is needed; from 12 on, cancelDiscovery needs
        // BLUETOOTH_SCAN.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || hasScanPermission()) {
            runCatching { adapter()?.cancelDiscovery() }
        }
    }

    private fun hasScanPermission(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            ContextCompat.checkSelfPermission(appContext, Manifest.permission.BLUETOOTH_SCAN) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * The only place the shared socket is set; both fields change together under socketGuard.
     */
    private fun setActiveSocket(socket: BluetoothSocket, address: String) {
        synchronized(socketGuard) {
            activeSocket = socket
            activeAddress = address
        }
    }

    /**
     * Confirms that the socket answers as a TSPL printer (~!I, then ESC ! ?).
     */
    private fun probeTsplPrinter(socket: BluetoothSocket): Boolean {
        // Any exception during the probe also yields false through getOrDefault.
        if (!socket.isConnected) return false
        return runCatching {
            val out = socket.outputStream
            // Leftover bytes are discarded first so an old reply is not mistaken for an answer.
            drainInput(socket)
            out.write("~!I".toByteArray(Charsets.US_ASCII))
            out.flush()
            val r1 = readAvailable(socket, waitMs = 650)
            // Escalates only on silence: if "~!I" gets any reply the probe succeeds at once;
            // otherwise it retries with CRLF, then the ESC sequence. Worst case it waits about 650
            // + 650 + 550 = 1850 ms.
            if (r1.isEmpty()) {
                drainInput(socket)
                out.write("~!I\r\n".toByteArray(Charsets.US_ASCII))
                out.flush()
                val r2 = readAvailable(socket, waitMs = 650)
                if (r2.isEmpty()) {
                    drainInput(socket)
                    out.write(byteArrayOf(0x1B, 0x21, 0x3F))
                    out.flush()
                    val r3 = readAvailable(socket, waitMs = 550)
                    return@runCatching r3.isNotEmpty()
                }
            }
            true
        }.getOrDefault(false)
    }

    /**
     * Discards at most 16 reads of up to 512 bytes, so it cannot loop forever on a chatty device;
     * errors are swallowed.
     */
    private fun drainInput(socket: BluetoothSocket) {
        runCatching {
            val input = socket.inputStream
            var reads = 0
            while (input.available() > 0 && reads++ < 16) {
                val size = minOf(input.available(), 512)
                if (size <= 0) break
                input.read(ByteArray(size))
            }
        }
    }

    /**
     * Polls every 35 ms until waitMs runs out, or stops early after a read once nothing more is
     * available. Returns an empty array if nothing arrived, e.g. about 19 idle polls for 650 ms.
     */
    private fun readAvailable(socket: BluetoothSocket, waitMs: Long): ByteArray {
        val input = socket.inputStream
        val deadline = System.nanoTime() + waitMs * 1_000_000
        val out = ArrayList<Byte>()
        while (System.nanoTime() < deadline) {
            val available = runCatching { input.available() }.getOrDefault(0)
            if (available <= 0) {
                Thread.sleep(35)
                continue
            }
            val buffer = ByteArray(minOf(available, 512))
            val read = input.read(buffer)
            if (read <= 0) continue
            for (i in 0 until read) out.add(buffer[i])
            Thread.sleep(35)
            // The 35 ms pause before this check lets a reply that arrives in pieces be collected
            // as one.
            if (input.available() == 0) break
        }
        val bytes = ByteArray(out.size)
        out.indices.forEach { bytes[it] = out[it] }
        return bytes
    }

    /**
     * Status shorter than two bytes, including no reply, counts as success.
     */
    private fun readAndThrowImmediatePrinterError(socket: BluetoothSocket) {
        val status = readAvailable(socket, waitMs = 260)
        if (status.size < 2) return
        // Scans every adjacent byte pair; a 0xFF followed by 0x01, 0x02, 0x04 or 0x08 throws the
        // matching message. For bytes FF 00 FF 04 the first pair is ignored and the second throws
        // the out-of-paper message.
        for (i in 0 until status.size - 1) {
            if (status[i].toInt() and 0xFF != 0xFF) continue
            when (status[i + 1].toInt() and 0xFF) {
                0x01 -> throw IOException(appContext.getString(R.string.printer_hot))
                0x02 -> throw IOException(appContext.getString(R.string.printer_cover_open))
                0x04 -> throw IOException(appContext.getString(R.string.printer_out_paper))
                0x08 -> throw IOException(appContext.getString(R.string.printer_low_power))
            }
        }
    }

    /**
     * Writes in 1024-byte pieces, e.g. 2500 bytes go out as 1024, 1024 and 452, then one flush.
     */
    private fun writePayload(socket: BluetoothSocket, bytes: ByteArray) {
        val out = socket.outputStream
        var offset = 0
        while (offset < bytes.size) {
            val chunk = minOf(1024, bytes.size - offset)
            out.write(bytes, offset, chunk)
            offset += chunk
        }
        out.flush()
    }

    /**
     * Flush and close errors are ignored; the fields are always cleared, so the next
     * ensureConnected builds a new socket.
     */
    private fun closeActiveSocket() {
        synchronized(socketGuard) {
            runCatching { activeSocket?.outputStream?.flush() }
            runCatching { activeSocket?.close() }
            activeSocket = null
            activeAddress = null
        }
    }

    private fun isSunmiInnerPrinter(name: String): Boolean {
        // Spaces and hyphens are stripped and the name lowercased, so "Inner-Printer" and "SUNMI
        // InnerPrinter 2" both match.
        val n = name.replace(" ", "").replace("-", "").lowercase(Locale.US)
        return n == "innerprinter" || n.startsWith("sunmiinnerprinter") || n == "sunmiprinter"
    }

    @SuppressLint("MissingPermission")
    private fun BluetoothDevice.safeName(): String = runCatching {
        name?.trim().orEmpty().ifBlank { address }
    }.getOrDefault(address)

    private fun BluetoothDevice.isAiyinAe420(): Boolean = runCatching {
        safeName().contains("AE420", ignoreCase = true)
    }.getOrDefault(false)

    /**
     * The order of cases matters: permission text wins, then messages passed through unchanged,
     * then known socket errors appended to the fallback; an empty or null error gives just the
     * fallback.
     */
    private fun readableConnectionError(error: Throwable?, fallback: String): String {
        val message = error?.message.orEmpty().trim()
        if (message.isBlank()) return fallback
        return when {
            message.contains("BLUETOOTH_SCAN", true) ->
                appContext.getString(R.string.bt_optional_blocked)
            // Messages that are already user-facing channel or TSPL texts are returned as they are
            // instead of being wrapped again.
            message == appContext.getString(R.string.printer_channel_failed) ||
                message.contains("TSPL", true) -> message
            message.contains("read failed", true) ->
                "$fallback ${appContext.getString(R.string.bt_link_lost)}"
            message.contains("socket might closed", true) ->
                "$fallback ${appContext.getString(R.string.bt_stale_connection)}"
            message.contains("timeout", true) ->
                "$fallback ${appContext.getString(R.string.connection_timeout)}"
            else -> appContext.getString(R.string.printer_error_detail, fallback, message)
        }
    }

    private fun buildTsplLabel(
        shipment: Shipment,
        item: ShipmentItem,
        packageIndex: Int,
        totalPackages: Int,
    ): ByteArray {
        // Index and total are raised to at least 1 before rendering, so 0 or negative counts never
        // reach the label.
        val bitmap = labelRenderer.render(shipment, item, packageIndex.coerceAtLeast(1), totalPackages.coerceAtLeast(1))
        val raster = try {
            labelRenderer.toTsplRaster(bitmap)
        } finally {
            bitmap.recycle()
        }
        // Row width in bytes for the BITMAP command; at 8 dots per byte that is 816 dots per row.
        val bytesPerLine = 102
        val out = ByteArrayOutputStream(raster.size + 256)
        writeAscii(out, "SIZE 4 in,6 in\r\n")
        writeAscii(out, "GAP 3 mm,0\r\n")
        writeAscii(out, "DIRECTION 1,0\r\n")
        writeAscii(out, "REFERENCE 0,0\r\n")
        writeAscii(out, "DENSITY 10\r\n")
        writeAscii(out, "SPEED 3\r\n")
        writeAscii(out, "SET RIBBON OFF\r\n")
        writeAscii(out, "SET TEAR ON\r\n")
        writeAscii(out, "CLS\r\n")
        // The header ends with a comma and no newline because the raw raster bytes must follow it
        // directly.
        writeAscii(out, "BITMAP 0,0,$bytesPerLine,${ItemLabelRenderer.HEIGHT_DOTS},0,")
        out.write(raster)
        writeAscii(out, "\r\nPRINT 1,1\r\n")
        return out.toByteArray()
    }

    private fun writeAscii(out: ByteArrayOutputStream, command: String) {
        out.write(command.toByteArray(Charsets.US_ASCII))
    }

    /**
     * Everything here is static, so all instances share one mutex, one socket and one preferences
     * file name.
     */
    companion object {
        private const val PREFS = "amb_label_printer"
        private const val KEY_ADDRESS = "address"
        private const val KEY_NAME = "name"
        private const val KEY_FAVORITE = "favorite"
        private const val KEY_AUTO_RECONNECT = "auto_reconnect"
        private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
        /**
         * Serializes all socket I/O across instances; ensureConnected and the probes assume it is
         * held.
         */
        private val ioMutex = Mutex()

        @Volatile private var activeSocket: BluetoothSocket? = null
        @Volatile private var activeAddress: String? = null
        /**
         * Guards activeSocket and activeAddress for quick reads that do not take ioMutex, such as
         * isConnectedTo.
         */
        private val socketGuard = Any()
    }
}
