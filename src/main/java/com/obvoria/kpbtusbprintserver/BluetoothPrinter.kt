/*
 * Drives a Bluetooth receipt printer over an RFCOMM socket. connectToPrinter opens the link and
 * sends an init command, and the print, raw, drawer and status methods then write ESC/POS byte
 * sequences to the socket's output stream. The socket, stream and address are kept both in
 * instance fields and in companion-object globals, so each instance copies the globals into its
 * own fields before writing and can reuse a link another instance opened. Writes through
 * writeMutex run one at a time and record lastWriteAtMs; print writes then wait briefly and check
 * the socket, clearing local and global refs if it has died. Paired-device listing and discovery
 * are separate helpers that check runtime Bluetooth permissions first.
 */
package com.obvoria.kpbtusbprintserver

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import androidx.core.app.ActivityCompat
import java.io.IOException
import java.io.OutputStream
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * The Context is used only for permission checks and for registering the discovery receiver.
 */
class BluetoothPrinter(private val context: Context) {

    /**
     * Null on hardware without Bluetooth; every method that needs the adapter then returns false,
     * null or only the default entry.
     */
    private val bluetoothAdapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()

    /**
     * Per-instance copies of the connection, which can lag behind the globals until a method
     * reconciles them.
     */
    private var bluetoothSocket: BluetoothSocket? = null
    private var outputStream: OutputStream? = null
    private var currentPrinterAddress: String? = null

    // Track the last successful write so heartbeat can avoid disturbing an active print job
    @Volatile
    private var lastWriteAtMs: Long = 0L

    /**
     * Returns Long.MAX_VALUE when nothing has been written yet, so a threshold check treats "never
     * written" as idle. Example: a write at 10_000 ms read at 10_400 ms gives 400.
     */
    fun millisSinceLastWrite(): Long {
        val last = lastWriteAtMs
        return if (last == 0L) Long.MAX_VALUE else System.currentTimeMillis() - last
    }

    companion object {
        /**
         * Serializes the write sequences of printBitmap, printText, printRaw, openCashDrawer and
         * tickle. Shared like the socket, so it orders the writes of every instance.
         */
        private val writeMutex = Mutex()

        // Service UUID passed to createRfcommSocketToServiceRecord when opening the socket.
        private val UUID_SPP: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
        
        // Used when connectToPrinter gets no address, and always listed first by
        // getPairedPrinters.
        const val DEFAULT_PRINTER_ADDRESS = "00:01:02:03:0A:0B"
        const val DEFAULT_PRINTER_NAME = "Landi Virtual Printer"

        // Static holders so the active socket is shared across BluetoothPrinter instances
        @Volatile var globalBluetoothSocket: BluetoothSocket? = null
        @Volatile var globalOutputStream: OutputStream? = null
        // connectToPrinter compares a requested address against this value to decide whether the
        // shared socket can be reused.
        @Volatile var globalCurrentPrinterAddress: String? = null

        // ESC/POS command bytes. ESC_INIT is sent once after each new connection; the others frame
        // text, image and drawer payloads.
        private val ESC_INIT = byteArrayOf(0x1B, 0x40)
        private val ESC_ALIGN_LEFT = byteArrayOf(0x1B, 0x61, 0x00)
        private val ESC_ALIGN_CENTER = byteArrayOf(0x1B, 0x61, 0x01)
        private val ESC_ALIGN_RIGHT = byteArrayOf(0x1B, 0x61, 0x02)
        private val ESC_FONT_NORMAL = byteArrayOf(0x1B, 0x21, 0x00)
        private val ESC_FONT_BOLD = byteArrayOf(0x1B, 0x21, 0x08)
        private val ESC_LINE_FEED = byteArrayOf(0x0A)
        private val ESC_CUT_PAPER = byteArrayOf(0x1D, 0x56, 0x01)
        // Drawer kick sequence written as is by openCashDrawer.
        private val ESC_OPEN_DRAWER = byteArrayOf(0x1B, 0x70, 0x00, 0x19, 0xFA.toByte())
        // Raster image header; printBitmap follows it with xL xH yL yH and then the packed pixel
        // rows.
        private val GS_V_0 = byteArrayOf(0x1D, 0x76, 0x30, 0x00)
        // DLE EOT 1 — transmit printer status request.
        private val DLE_EOT_STATUS = byteArrayOf(0x10, 0x04, 0x01)
    }

    /**
     * Returns true when it reuses a live shared socket or opens a new one. It returns false if the
     * adapter is missing or off, permission is missing, or connect throws IOException. Before
     * Android S both BLUETOOTH and BLUETOOTH_ADMIN must be granted.
     */
    @SuppressLint("MissingPermission")
    suspend fun connectToPrinter(printerAddress: String = DEFAULT_PRINTER_ADDRESS): Boolean = 
        withContext(Dispatchers.IO) {
            // Reuse existing global connection if it is for the same printer.
            val currentSocket = globalBluetoothSocket
            // Reuse needs both the same address and a socket that still reports isConnected; any
            // other case falls through and builds a fresh link.
            if (currentSocket != null && currentSocket.isConnected && printerAddress == globalCurrentPrinterAddress) {
                bluetoothSocket = globalBluetoothSocket
                outputStream = globalOutputStream
                currentPrinterAddress = globalCurrentPrinterAddress
                return@withContext true
            }

        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled) {
            return@withContext false
        }

        val connectPermissionGranted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
        } else {
            ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_GRANTED
        }

        if (!connectPermissionGranted) return@withContext false

        // disconnect closes this instance's socket and stream and the shared socket and nulls the
        // globals, so the new link below replaces the shared one.
        try {
            // Drop any existing connection before opening a new one
            disconnect()

            // A bonded device with a matching address is preferred; otherwise getRemoteDevice
            // builds one from the address.
            val pairedDevices = bluetoothAdapter.bondedDevices
            var device: BluetoothDevice? = null

            if (pairedDevices != null) {
                for (pairedDevice in pairedDevices) {
                    if (pairedDevice.address == printerAddress) {
                        device = pairedDevice
                        break
                    }
                }
            }

            if (device == null) {
                device = bluetoothAdapter.getRemoteDevice(printerAddress)
            }

            if (device == null) return@withContext false

            bluetoothSocket = device.createRfcommSocketToServiceRecord(UUID_SPP)
            // connect blocks until the link is up or throws IOException, which the catch turns
            // into a disconnect and false.
            bluetoothSocket?.connect()
            outputStream = bluetoothSocket?.outputStream
            currentPrinterAddress = printerAddress

            // Publishing to the globals lets other instances adopt this socket on their next write
            // or isConnected call.
            globalBluetoothSocket = bluetoothSocket
            globalOutputStream = outputStream
            globalCurrentPrinterAddress = currentPrinterAddress

            // The printer is reset only after a fresh connection; the reuse path above returns
            // before reaching this.
            initPrinter()
            return@withContext true
        } catch (e: IOException) {
            disconnect()
            return@withContext false
        } catch (e: IllegalArgumentException) {
            // getRemoteDevice refuses an address that is not six upper-case hex octets
            disconnect()
            return@withContext false
        }
    }

    private suspend fun initPrinter() = withContext(Dispatchers.IO) {
        outputStream?.write(ESC_INIT)
        outputStream?.flush()
    }

    /**
     * Converts the bitmap to 1-bit raster data, sends it centered with GS v 0, feeds, cuts, and
     * returns the post-write liveness result.
     */
    suspend fun printBitmap(bitmap: Bitmap, extraLines: Int = 2): Boolean = 
        withContext(Dispatchers.IO) {
            // Reconcile local vars with globals if a reconnect happened since the last call
            val globalSocket = globalBluetoothSocket
            // Reconciliation rule shared by the write methods: adopt all three globals when a
            // global socket exists and differs from the local one, or when the local stream is
            // null. When the globals are null, the local refs are kept.
            if (globalSocket != null && bluetoothSocket != globalSocket) {
                bluetoothSocket = globalBluetoothSocket
                outputStream = globalOutputStream
                currentPrinterAddress = globalCurrentPrinterAddress
            } else if (outputStream == null && globalOutputStream != null) {
                outputStream = globalOutputStream
                bluetoothSocket = globalBluetoothSocket
                currentPrinterAddress = globalCurrentPrinterAddress
            }

            if (outputStream == null) return@withContext false

            val width = bitmap.width
            val height = bitmap.height
            // Each row is padded to whole bytes. A width of 384 gives 48 bytes; a width of 10
            // gives 2, and the last 6 bits of the second byte stay 0.
            val bytesWidth = (width + 7) / 8
            val data = ByteArray(bytesWidth * height)

            for (y in 0 until height) {
                for (x in 0 until width) {
                    val pixel = bitmap.getPixel(x, y)
                    // Luminance-weighted gray, with below 128 counted as dark. Pure red (255,0,0)
                    // gives 76 and prints; pure green (0,255,0) gives 149 and stays blank. A pixel
                    // with alpha below 128 is paper, whatever its color.
                    val gray = (Color.red(pixel) * 0.299 + Color.green(pixel) * 0.587 + Color.blue(pixel) * 0.114).toInt()
                    if (gray < 128 && Color.alpha(pixel) >= 128) { // Dark opaque pixel -> Print
                        // Bits are packed most significant first. For x = 10, the pixel goes in
                        // byte 1 of the row at bit 5.
                        val byteIndex = (y * bytesWidth) + (x / 8)
                        val bitIndex = 7 - (x % 8)
                        data[byteIndex] = (data[byteIndex].toInt() or (1 shl bitIndex)).toByte()
                    }
                }
            }

            // The lock is held through postWriteAlive's delay, so the next queued job waits until
            // this one's liveness check finishes.
            writeMutex.withLock {
                try {
                    outputStream?.write(ESC_ALIGN_CENTER)
                    outputStream?.write(GS_V_0)

                    // Width in bytes and height in dots are sent low byte first. A width of 48
                    // gives xl 48, xh 0; a height of 300 gives yl 44, yh 1.
                    val xl = (bytesWidth and 0xFF).toByte()
                    val xh = ((bytesWidth shr 8) and 0xFF).toByte()
                    val yl = (height and 0xFF).toByte()
                    val yh = ((height shr 8) and 0xFF).toByte()

                    outputStream?.write(byteArrayOf(xl, xh, yl, yh))
                    outputStream?.write(data)

                    // Two fixed feeds come first; extraLines of zero or less adds nothing because
                    // repeat runs zero times.
                    outputStream?.write(ESC_LINE_FEED)
                    outputStream?.write(ESC_LINE_FEED)

                    repeat(extraLines) { outputStream?.write(ESC_LINE_FEED) }

                    outputStream?.write(ESC_CUT_PAPER)
                    outputStream?.flush()
                    lastWriteAtMs = System.currentTimeMillis()

                    // An IOException returns false without clearing refs; only postWriteAlive
                    // clears them.
                    return@withContext postWriteAlive()
                } catch (e: IOException) {
                    return@withContext false
                }
            }
        }

    /**
     * Post-write health check. After every real print write:
     *  1. Wait briefly so a dead link has time to be torn down.
     *  2. Check `bluetoothSocket.isConnected`, then flush the stream.
     *
     * If we detect a dead socket, null out local AND global refs so all
     * callers stop referencing the dead socket.
     */
    private suspend fun postWriteAlive(): Boolean {
        // The socket is chosen local first, then global; with neither present the result is false.
        // A false isConnected or a throwing flush clears the refs for that socket.
        delay(150)
        val sock = bluetoothSocket ?: globalBluetoothSocket ?: return false
        return try {
            if (!sock.isConnected) {
                android.util.Log.w("BluetoothPrinter", "Socket died during/after print write")
                clearStaleRefs(sock)
                false
            } else {
                outputStream?.flush()
                true
            }
        } catch (e: Exception) {
            android.util.Log.w("BluetoothPrinter", "Post-write check failed: ${e.message}")
            clearStaleRefs(sock)
            false
        }
    }

    /**
     * Identity comparisons mean a newer socket installed by another instance in the meantime is
     * not wiped, only refs that still point at the dead one.
     */
    private fun clearStaleRefs(sock: BluetoothSocket) {
        // Null the global if it points to the dead socket, so the next
        // connectToPrinter() doesn't see stale state.
        if (sock === globalBluetoothSocket) {
            globalBluetoothSocket = null
            globalOutputStream = null
            globalCurrentPrinterAddress = null
        }
        if (sock === bluetoothSocket) {
            bluetoothSocket = null
            outputStream = null
            currentPrinterAddress = null
        }
    }

    /**
     * Sends normal-font, left-aligned text encoded as UTF-8 with no conversion, then 2 +
     * extraLines feeds and a cut, returning the post-write check result.
     */
    suspend fun printText(text: String, extraLines: Int = 2): Boolean = 
        withContext(Dispatchers.IO) {
            val globalSocket = globalBluetoothSocket
            if (globalSocket != null && bluetoothSocket != globalSocket) {
                bluetoothSocket = globalBluetoothSocket
                outputStream = globalOutputStream
                currentPrinterAddress = globalCurrentPrinterAddress
            } else if (outputStream == null && globalOutputStream != null) {
                outputStream = globalOutputStream
                bluetoothSocket = globalBluetoothSocket
                currentPrinterAddress = globalCurrentPrinterAddress
            }

            if (outputStream == null) return@withContext false

            writeMutex.withLock {
                try {
                    outputStream?.write(ESC_FONT_NORMAL)
                    outputStream?.write(ESC_ALIGN_LEFT)
                    outputStream?.write(text.toByteArray(Charsets.UTF_8))
                    outputStream?.write(ESC_LINE_FEED)
                    outputStream?.write(ESC_LINE_FEED)

                    repeat(extraLines) { outputStream?.write(ESC_LINE_FEED) }

                    outputStream?.write(ESC_CUT_PAPER)
                    outputStream?.flush()
                    lastWriteAtMs = System.currentTimeMillis()

                    return@withContext postWriteAlive()
                } catch (e: IOException) {
                    return@withContext false
                }
            }
        }

    /**
     * Writes bold centered text and two line feeds through this instance's own stream only. It
     * does not read the globals, take writeMutex, cut, or update lastWriteAtMs, and it returns
     * true once the flush succeeds.
     */
    suspend fun printCenteredText(text: String): Boolean = 
        withContext(Dispatchers.IO) {
            if (outputStream == null) return@withContext false

            try {
                outputStream?.write(ESC_FONT_BOLD)
                outputStream?.write(ESC_ALIGN_CENTER)
                outputStream?.write(text.toByteArray(Charsets.UTF_8))
                outputStream?.write(ESC_LINE_FEED)
                outputStream?.write(ESC_LINE_FEED)
                outputStream?.flush()
                return@withContext true
            } catch (e: IOException) {
                return@withContext false
            }
        }

    /**
     * Transmit raw bytes verbatim. The client owns all formatting (ESC/POS for
     * text, GS v 0 for images). When [appendCut] is true we add 2 LFs + GS V 1
     * after the payload so the paper advances past the last line and gets cut.
     */
    suspend fun printRaw(data: ByteArray, appendCut: Boolean): Boolean =
        withContext(Dispatchers.IO) {
            // Same reconciliation as printBitmap, so a link opened by another instance is picked
            // up before writing.
            val globalSocket = globalBluetoothSocket
            if (globalSocket != null && bluetoothSocket != globalSocket) {
                bluetoothSocket = globalBluetoothSocket
                outputStream = globalOutputStream
                currentPrinterAddress = globalCurrentPrinterAddress
            } else if (outputStream == null && globalOutputStream != null) {
                outputStream = globalOutputStream
                bluetoothSocket = globalBluetoothSocket
                currentPrinterAddress = globalCurrentPrinterAddress
            }

            // Capturing the stream in a val keeps every write on one stream even if the fields are
            // reassigned while this coroutine waits for the lock.
            val stream = outputStream ?: return@withContext false

            writeMutex.withLock {
                try {
                    // The payload goes out verbatim; an empty array with appendCut false still
                    // flushes, stamps lastWriteAtMs and runs the liveness check.
                    stream.write(data)
                    if (appendCut) {
                        stream.write(ESC_LINE_FEED)
                        stream.write(ESC_LINE_FEED)
                        stream.write(ESC_CUT_PAPER)
                    }
                    stream.flush()
                    lastWriteAtMs = System.currentTimeMillis()
                    return@withContext postWriteAlive()
                } catch (e: IOException) {
                    return@withContext false
                }
            }
        }

    /**
     * Open the cash drawer by sending an ESC p (0x1B 0x70) kick pulse.
     * Optionally feeds two lines and cuts the paper after the kick.
     *
     * @param printIndicator when true, appends 2 LFs + cut after the drawer kick
     * @return true if the bytes were written and the socket is still alive afterwards
     */
    suspend fun openCashDrawer(printIndicator: Boolean): Boolean =
        withContext(Dispatchers.IO) {
            // Same reconciliation as the other write methods.
            val globalSocket = globalBluetoothSocket
            if (globalSocket != null && bluetoothSocket != globalSocket) {
                bluetoothSocket = globalBluetoothSocket
                outputStream = globalOutputStream
                currentPrinterAddress = globalCurrentPrinterAddress
            } else if (outputStream == null && globalOutputStream != null) {
                outputStream = globalOutputStream
                bluetoothSocket = globalBluetoothSocket
                currentPrinterAddress = globalCurrentPrinterAddress
            }

            val stream = outputStream ?: return@withContext false

            writeMutex.withLock {
                try {
                    // The kick is written before any feed or cut, so the drawer pulse goes out
                    // even when printIndicator is false.
                    stream.write(ESC_OPEN_DRAWER)
                    if (printIndicator) {
                        stream.write(ESC_LINE_FEED)
                        stream.write(ESC_LINE_FEED)
                        stream.write(ESC_CUT_PAPER)
                    }
                    stream.flush()
                    lastWriteAtMs = System.currentTimeMillis()
                    return@withContext postWriteAlive()
                } catch (e: IOException) {
                    android.util.Log.e("BluetoothPrinter", "openCashDrawer failed: ${e.message}")
                    return@withContext false
                }
            }
        }

    /**
     * Send a tiny ESC/POS transmit-status request (DLE EOT 1) on the shared
     * output stream, forcing actual I/O on the shared socket so link failures
     * surface as write errors.
     *
     * Writes go through the mutex, so they are serialized with print jobs.
     * We never wait for or drain any printer→host response.
     *
     * @return true if bytes were written (regardless of deeper status).
     */
    suspend fun tickle(): Boolean =
        withContext(Dispatchers.IO) {
            // Same reconciliation, so a heartbeat through any instance probes whichever socket is
            // currently shared.
            val globalSocket = globalBluetoothSocket
            if (globalSocket != null && bluetoothSocket != globalSocket) {
                bluetoothSocket = globalBluetoothSocket
                outputStream = globalOutputStream
                currentPrinterAddress = globalCurrentPrinterAddress
            } else if (outputStream == null && globalOutputStream != null) {
                outputStream = globalOutputStream
                bluetoothSocket = globalBluetoothSocket
                currentPrinterAddress = globalCurrentPrinterAddress
            }

            val stream = outputStream ?: return@withContext false

            writeMutex.withLock {
                try {
                    // Unlike the print paths, success is returned right after the flush without
                    // postWriteAlive's delay, and lastWriteAtMs is still updated.
                    stream.write(DLE_EOT_STATUS)
                    stream.flush()
                    lastWriteAtMs = System.currentTimeMillis()
                    return@withContext true
                } catch (e: IOException) {
                    android.util.Log.w("BluetoothPrinter", "tickle failed: ${e.message}")
                    return@withContext false
                }
            }
        }

    /**
     * The finally block nulls the local and global refs even when close throws. It closes and
     * clears the globals whether or not they held this instance's socket.
     */
    fun disconnect() {
        try {
            outputStream?.close()
            bluetoothSocket?.close()
            globalBluetoothSocket?.close()
        } catch (e: IOException) {
            // Ignore close failures
        } finally {
            outputStream = null
            bluetoothSocket = null
            currentPrinterAddress = null
            
            // Reset globals too
            globalOutputStream = null
            globalBluetoothSocket = null
            globalCurrentPrinterAddress = null
        }
    }

    /**
     * Not a suspend function, so the probe flush runs on the caller's thread. The result is true
     * only if the socket reports connected and the flush does not throw.
     */
    fun isConnected(): Boolean {
        // Reconcile with static holders in case another instance reconnected
        val globalSocket = globalBluetoothSocket
        if (globalSocket != null && bluetoothSocket != globalSocket) {
            bluetoothSocket = globalBluetoothSocket
            outputStream = globalOutputStream
            currentPrinterAddress = globalCurrentPrinterAddress
        }

        // Falls back to the globals when the local fields are null but the global socket was null
        // at the reconcile step above or has since changed.
        val sock = bluetoothSocket ?: globalBluetoothSocket
        val out = outputStream ?: globalOutputStream

        if (sock == null || out == null) return false

        // Liveness check — besides the `isConnected` flag, do the lightest-weight
        // write we can (flush on an empty buffer). On failure, clear refs on BOTH
        // local fields AND globalBluetoothSocket so the next
        // connectToPrinter() sees `(globalSocket == null)` and
        // doesn't short-circuit against a dead handle.
        try {
            if (!sock.isConnected) {
                clearStaleRefs(sock)
                return false
            }
            out.flush()
        } catch (e: Exception) {
            android.util.Log.w("BluetoothPrinter", "Socket appears dead: ${e.message}")
            clearStaleRefs(sock)
            return false
        }

        // Socket was alive; if the local refs are empty, pick up the globals.
        if (bluetoothSocket == null && globalBluetoothSocket != null) {
            bluetoothSocket = globalBluetoothSocket
            outputStream = globalOutputStream
            currentPrinterAddress = globalCurrentPrinterAddress
        }
        return true
    }

    /**
     * The global address wins; the local one is returned only when no global address is set.
     */
    fun getCurrentPrinterAddress(): String? = globalCurrentPrinterAddress ?: currentPrinterAddress

    /**
     * Entry for the device pickers; isDefault is true only for the built-in default entry.
     */
    data class PrinterDevice(
        val name: String,
        val address: String,
        val isDefault: Boolean = false
    )

    /**
     * Lists all paired Bluetooth devices (printers).
     * The default Landi printer is always listed first and marked as default.
     */
    @SuppressLint("MissingPermission")
    suspend fun getPairedPrinters(): List<PrinterDevice> = withContext(Dispatchers.IO) {
        /**
         * The default entry is present even when Bluetooth is off or permission is missing, so the
         * list is never empty.
         */
        val list = mutableListOf<PrinterDevice>()
        
        // Always add the default printer
        list.add(PrinterDevice(DEFAULT_PRINTER_NAME, DEFAULT_PRINTER_ADDRESS, true))

        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled) return@withContext list

        /**
         * Before Android S only BLUETOOTH is checked here, unlike connectToPrinter, which also
         * needs BLUETOOTH_ADMIN.
         */
        val connectPermissionGranted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
        } else {
            ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED
        }

        if (!connectPermissionGranted) return@withContext list

        try {
            val pairedDevices = bluetoothAdapter.bondedDevices
            // A bonded device with the default address is skipped so the default is not listed
            // twice, and a null name becomes "Unknown Device".
            pairedDevices?.forEach { device ->
                if (device.address != DEFAULT_PRINTER_ADDRESS) {
                    list.add(PrinterDevice(device.name ?: "Unknown Device", device.address))
                }
            }
        } catch (e: Exception) {
            // Ignore failures reading bonded devices
        }

        return@withContext list
    }

    /**
     * Discovery logic for scanning nearby devices.
     * Returns the registered BroadcastReceiver; the caller should unregister it.
     */
    @SuppressLint("MissingPermission")
    fun startDiscovery(onDeviceFound: (PrinterDevice) -> Unit): android.content.BroadcastReceiver? {
        // Returns null without registering anything if the adapter is off or scan permission is
        // missing. Before S, both BLUETOOTH_ADMIN and ACCESS_FINE_LOCATION are required.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled) return null

        val scanPermissionGranted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
        } else {
            ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        }

        if (!scanPermissionGranted) return null

        val receiver = object : android.content.BroadcastReceiver() {
            override fun onReceive(context: Context, intent: android.content.Intent) {
                when (intent.action) {
                    BluetoothDevice.ACTION_FOUND -> {
                        val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                        device?.let {
                            // On S and later a found device is reported only while
                            // BLUETOOTH_CONNECT is granted, since its name is read here.
                            val connectPermissionGranted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
                            } else true
                            
                            if (connectPermissionGranted) {
                                onDeviceFound(PrinterDevice(it.name ?: "Unknown Device", it.address))
                            }
                        }
                    }
                }
            }
        }

        val filter = android.content.IntentFilter(BluetoothDevice.ACTION_FOUND)
        // The receiver is registered before discovery starts so early ACTION_FOUND broadcasts are
        // delivered. The startDiscovery result is not checked, and the receiver is returned either
        // way.
        context.registerReceiver(receiver, filter)
        bluetoothAdapter.startDiscovery()
        return receiver
    }

    /**
     * Cancels discovery only when scan permission is held. The receiver from startDiscovery stays
     * registered until the caller unregisters it.
     */
    fun stopDiscovery() {
        val scanPermissionGranted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
        } else {
            ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_GRANTED
        }

        if (scanPermissionGranted) {
            bluetoothAdapter?.cancelDiscovery()
        }
    }
}
