/*
 * Finds, connects to and drives USB receipt printers through Android's UsbManager, sending raw
 * command bytes over one bulk OUT endpoint. Discovery (getAvailableUSBPrinters and
 * attachedDeviceChanged) keeps devices that match a vendor ID list or the printer class.
 * connectToPrinter requests permission when needed, claims an interface, and stores the
 * connection, interface, endpoint, device name and Star flag as shared state. Every print method
 * checks that state and passes bytes through sendData, choosing Star Line Mode or ESC/POS
 * sequences by the Star flag. When permission is missing, connect returns false; the receiver from
 * registerPermissionReceiver later reports the device name so connect can be called again, and
 * disconnect clears all of the state.
 */
package com.obvoria.kpbtusbprintserver

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Color
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Build
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Holds at most one open printer connection at a time. The fields below are set together by
 * connectToPrinter and cleared together by disconnect, and every print method treats a null
 * connection or endpoint as not connected.
 */
class USBPrinter(private val context: Context) {
    private val usbManager: UsbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
    private var usbDevice: UsbDevice? = null
    private var usbConnection: UsbDeviceConnection? = null
    private var usbInterface: UsbInterface? = null
    private var endpointOut: UsbEndpoint? = null
    /**
     * Key of the connected device in UsbManager.deviceList. isConnected and the detach handler
     * compare against it, and only this class can change it.
     */
    var currentDeviceName: String? = null
        private set

    // Star printer detection
    private var isStarPrinter = false

    companion object {
        /**
         * Action of the broadcast fired by the permission PendingIntent. The receiver built in
         * registerPermissionReceiver filters on the same constant, so both sides always agree.
         */
        private const val ACTION_USB_PERMISSION = "com.obvoria.kpbtusbprintserver.USB_PERMISSION"

        // Star printer vendor ID
        private const val STAR_VENDOR_ID = 0x0519

        // ESC/POS Commands (standard)
        private val ESC_INIT = byteArrayOf(0x1B, 0x40)
        private val ESC_ALIGN_LEFT = byteArrayOf(0x1B, 0x61, 0x00)
        private val ESC_ALIGN_CENTER = byteArrayOf(0x1B, 0x61, 0x01)
        private val ESC_ALIGN_RIGHT = byteArrayOf(0x1B, 0x61, 0x02)
        private val ESC_FONT_NORMAL = byteArrayOf(0x1B, 0x21, 0x00)
        private val ESC_FONT_BOLD = byteArrayOf(0x1B, 0x21, 0x08)
        private val ESC_LINE_FEED = byteArrayOf(0x0A)
        private val ESC_CUT_PAPER = byteArrayOf(0x1D, 0x56, 0x01)
        /**
         * Prefix of the ESC/POS raster image command; printBitmap follows it with a four-byte
         * header of width in bytes and height, each low byte first, and then the packed pixel
         * rows.
         */
        private val GS_V_0 = byteArrayOf(0x1D, 0x76, 0x30, 0x00) // Print bitmap
        private val ESC_OPEN_DRAWER = byteArrayOf(0x1B, 0x70, 0x00, 0x19, 0xFA.toByte())

        // Star printer commands
        private val STAR_ALIGN_LEFT = byteArrayOf(0x1B, 0x1D, 0x61, 0x00)
        private val STAR_ALIGN_CENTER = byteArrayOf(0x1B, 0x1D, 0x61, 0x01)
        /**
         * Star bold is switched by separate on and off commands, so printCenteredText sends
         * STAR_BOLD_OFF after its text.
         */
        private val STAR_BOLD_ON = byteArrayOf(0x1B, 0x45)
        private val STAR_BOLD_OFF = byteArrayOf(0x1B, 0x46)
        /**
         * Star cut used by printRaw, openCashDrawer and printText; unlike the ESC/POS path, no
         * line feeds are sent before it in printRaw and openCashDrawer.
         */
        private val STAR_CUT_PARTIAL = byteArrayOf(0x1B, 0x64, 0x03)
        private val STAR_OPEN_DRAWER = byteArrayOf(0x07)

        // Star raster mode commands
        private val STAR_RASTER_ENTER = byteArrayOf(0x1B, 0x2A, 0x72, 0x41)
        /**
         * printBitmap encloses the Star raster rows between STAR_RASTER_ENTER and this command.
         */
        private val STAR_RASTER_EXIT = byteArrayOf(0x1B, 0x2A, 0x72, 0x42)
        
        // Vendor IDs treated as ESC/POS printer makers
        private val ESCPOS_VENDOR_IDS = setOf(
            0x04B8,
            STAR_VENDOR_ID, // Star Micronics
            0x0DD4,
            0x1FC9,
            0x0483,
            0x0416,
            0x0FE6,
            0x0471,
            0x05A0,
            0x067B,
            0x0DC3,
            0x20D1,
            0x0525
        )
    }

    /**
     * Snapshot of a candidate device for callers. deviceName is the key connectToPrinter uses to
     * find the device again in deviceList, while name is the display label from getDeviceName.
     */
    data class USBPrinterDevice(
        val name: String,
        val deviceName: String,
        val vendorId: Int,
        val productId: Int,
        val usbDevice: UsbDevice
    )

    /**
     * Runs on the IO dispatcher. An exception from UsbManager is logged and the devices collected
     * before it are returned, which may be an empty list.
     */
    suspend fun getAvailableUSBPrinters(): List<USBPrinterDevice> = withContext(Dispatchers.IO) {
        val printers = mutableListOf<USBPrinterDevice>()

        try {
            val deviceList = usbManager.deviceList
            // The map keys repeat device.deviceName, so only the values are used.
            for ((_, device) in deviceList) {
                if (isLikelyESCPOSPrinter(device)) {
                    val name = getDeviceName(device)
                    printers.add(
                        USBPrinterDevice(
                            name = name,
                            deviceName = device.deviceName,
                            vendorId = device.vendorId,
                            productId = device.productId,
                            usbDevice = device
                        )
                    )
                }
            }
        } catch (e: Exception) {
            Log.e("USBPrinter", "Error getting USB devices", e)
        }

        printers
    }

    /**
     * Returns true on the first check that passes: listed vendor ID, printer class on the device,
     * or printer class on any interface. A device from a listed vendor counts even with no printer
     * interface, so connectToPrinter can still return false for it.
     */
    private fun isLikelyESCPOSPrinter(device: UsbDevice): Boolean {
        // Check if vendor ID matches known ESC/POS manufacturers
        if (device.vendorId in ESCPOS_VENDOR_IDS) return true

        // Check device class for printer
        if (device.deviceClass == UsbConstants.USB_CLASS_PRINTER) return true

        // Check interface class
        for (i in 0 until device.interfaceCount) {
            val usbInterface = device.getInterface(i)
            if (usbInterface.interfaceClass == UsbConstants.USB_CLASS_PRINTER) {
                return true
            }
        }

        return false
    }

    private fun getDeviceName(device: UsbDevice): String {
        // Falls back to decimal IDs when the device reports no product string; for example vendor
        // 0x1234 with product 0x0001 gives "USB Printer (4660:1)".
        return device.productName ?: "USB Printer (${device.vendorId}:${device.productId})"
    }

    /**
     * Drops any previous connection first, so after a failed call the class is disconnected rather
     * than still on the old printer. It returns false without an exception when the name is
     * absent, when permission must first be granted, when no bulk OUT endpoint exists, or when
     * open or claim fails.
     */
    suspend fun connectToPrinter(deviceName: String): Boolean = withContext(Dispatchers.IO) {
        try {
            disconnect() // Disconnect any existing connection

            val deviceList = usbManager.deviceList
            // The name must be a deviceList key, as found in USBPrinterDevice.deviceName or passed
            // to the permission callback.
            val device = deviceList[deviceName] ?: return@withContext false

            if (!usbManager.hasPermission(device)) {
                // The permission request is asynchronous. This call returns false at once, and the
                // caller must connect again after the grant is reported.
                requestPermission(device)
                return@withContext false
            }

            // Find the printer interface
            var printerInterface: UsbInterface? = null
            var endpoint: UsbEndpoint? = null

            // Takes the first printer-class or vendor-specific interface that has a bulk OUT
            // endpoint. A matching interface without one is assigned but the scan continues; if no
            // interface qualifies, endpoint stays null and the check below rejects the device.
            for (i in 0 until device.interfaceCount) {
                val iface = device.getInterface(i)
                if (iface.interfaceClass == UsbConstants.USB_CLASS_PRINTER ||
                    iface.interfaceClass == UsbConstants.USB_CLASS_VENDOR_SPEC) {
                    printerInterface = iface

                    // Find output endpoint
                    for (j in 0 until iface.endpointCount) {
                        val ep = iface.getEndpoint(j)
                        if (ep.type == UsbConstants.USB_ENDPOINT_XFER_BULK &&
                            ep.direction == UsbConstants.USB_DIR_OUT) {
                            endpoint = ep
                            break
                        }
                    }

                    if (endpoint != null) break
                }
            }

            if (printerInterface == null || endpoint == null) {
                Log.e("USBPrinter", "No suitable printer interface found")
                return@withContext false
            }

            val connection = usbManager.openDevice(device) ?: return@withContext false

            // claimInterface with force true lets the claim detach a kernel driver bound to the
            // interface. On refusal the opened connection is closed so its handle is not kept.
            if (!connection.claimInterface(printerInterface, true)) {
                connection.close()
                return@withContext false
            }

            // State is stored only after open and claim succeed, because sendData and isConnected
            // read these fields.
            usbDevice = device
            usbConnection = connection
            usbInterface = printerInterface
            endpointOut = endpoint
            currentDeviceName = deviceName
            // Star handling is chosen by vendor ID alone.
            isStarPrinter = device.vendorId == STAR_VENDOR_ID

            if (isStarPrinter) {
                Log.i("USBPrinter", "Star printer detected, using Star Line Mode commands")
            }

            // Initialize printer
            initPrinter()

            // The result reports the connection only; whether the ESC_INIT send in initPrinter
            // succeeded does not change it.
            true
        } catch (e: Exception) {
            Log.e("USBPrinter", "Error connecting to USB printer", e)
            // Any exception during setup clears whatever state was already stored.
            disconnect()
            false
        }
    }

    private fun requestPermission(device: UsbDevice) {
        // Request code 0 with FLAG_UPDATE_CURRENT means repeated requests reuse one PendingIntent.
        // The intent names this app's package, and on Android 12 and later it is made mutable so
        // the system can add the device and grant extras that the receiver reads.
        val permissionIntent = PendingIntent.getBroadcast(
            context,
            0,
            Intent(ACTION_USB_PERMISSION).setPackage(context.packageName),
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            } else {
                PendingIntent.FLAG_UPDATE_CURRENT
            }
        )
        usbManager.requestPermission(device, permissionIntent)
    }

    /**
     * Returns the registered receiver so the caller can unregister it. The callback receives the
     * deviceName to pass to connectToPrinter, and it runs only when the grant extra is true and
     * the device extra is present. On Android 13 and later the receiver is registered as not
     * exported.
     */
    fun registerPermissionReceiver(onPermissionGranted: (String) -> Unit): BroadcastReceiver {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (ACTION_USB_PERMISSION == intent.action) {
                    synchronized(this) {
                        val device: UsbDevice? = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)

                        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                            device?.let {
                                onPermissionGranted(it.deviceName)
                            }
                        }
                    }
                }
            }
        }

        val filter = IntentFilter(ACTION_USB_PERMISSION)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(receiver, filter)
        }
        return receiver
    }

    /**
     * Sends only the ESC_INIT reset; connectToPrinter uses it for both printer families.
     */
    private suspend fun initPrinter(): Boolean {
        return withContext(Dispatchers.IO) {
            sendData(ESC_INIT)
        }
    }

    /**
     * Makes one blocking bulk transfer of the whole array with a 2000 ms timeout. It returns true
     * only when the reported count is at least data.size, so a partial write of 40 of 48 bytes or
     * an error result of -1 both give false. The isConnected call can itself disconnect when the
     * device has left deviceList, so a send can clear the connection state.
     */
    private fun sendData(data: ByteArray): Boolean {
        return try {
            val connection = usbConnection ?: return false
            val endpoint = endpointOut ?: return false

            if (!isConnected()) {
                Log.e("USBPrinter", "Connection lost before sending data")
                return false
            }

            val result = connection.bulkTransfer(endpoint, data, data.size, 2000) // 2 second timeout
            if (result < data.size) {
                Log.e("USBPrinter", "bulkTransfer failed with result: $result of ${data.size}")
                return false
            } else {
                Log.d("USBPrinter", "Successfully sent $result bytes")
                return true
            }
        } catch (e: Exception) {
            Log.e("USBPrinter", "Error sending data", e)
            disconnect()
            false
        }
    }

    /**
     * Sends the caller's bytes unchanged and returns false only when that first send fails. With
     * appendCut, ESC/POS printers get two line feeds and then the full cut, while Star printers
     * get only the partial cut; the results of these trailing sends do not change the return
     * value.
     */
    suspend fun printRaw(data: ByteArray, appendCut: Boolean): Boolean {
        return withContext(Dispatchers.IO) {
            if (usbConnection == null || endpointOut == null) return@withContext false
            try {
                if (!sendData(data)) return@withContext false
                if (appendCut) {
                    if (!isStarPrinter) {
                        // Feed 2 lines
                        sendData(ESC_LINE_FEED)
                        sendData(ESC_LINE_FEED)
                    }
                    // Cut paper
                    sendData(if (isStarPrinter) STAR_CUT_PARTIAL else ESC_CUT_PAPER)
                }
                true
            } catch (e: Exception) {
                Log.e("USBPrinter", "Error in printRaw", e)
                false
            }
        }
    }

    /**
     * Pulses the drawer with the command for the printer family. With printIndicator it also feeds
     * and cuts as printRaw does, and the && chain skips further sends after the first failure.
     */
    suspend fun openCashDrawer(printIndicator: Boolean): Boolean {
        return withContext(Dispatchers.IO) {
            if (usbConnection == null || endpointOut == null) return@withContext false

            try {
                // Send open drawer command
                var success = sendData(if (isStarPrinter) STAR_OPEN_DRAWER else ESC_OPEN_DRAWER)

                if (printIndicator) {
                    if (!isStarPrinter) {
                        // Feed 2 lines
                        success = success && sendData(ESC_LINE_FEED)
                        success = success && sendData(ESC_LINE_FEED)
                    }
                    // Cut paper
                    success = success && sendData(if (isStarPrinter) STAR_CUT_PARTIAL else ESC_CUT_PAPER)
                }

                success
            } catch (e: Exception) {
                Log.e("USBPrinter", "Error in openCashDrawer", e)
                false
            }
        }
    }

    /**
     * Star printers are reset with ESC_INIT before each text job, which also clears earlier
     * styles. ESC/POS printers get normal font and left alignment without a reset. Kotlin's
     * toByteArray encodes the text as UTF-8.
     */
    suspend fun printText(text: String, extraLines: Int = 2): Boolean {
        return withContext(Dispatchers.IO) {
            if (usbConnection == null || endpointOut == null) return@withContext false

            try {
                var success = if (isStarPrinter) {
                    // Star Line Mode commands
                    sendData(ESC_INIT) &&
                    sendData(STAR_BOLD_OFF) &&
                    sendData(STAR_ALIGN_LEFT)
                } else {
                    // ESC/POS commands
                    sendData(ESC_FONT_NORMAL) &&
                    sendData(ESC_ALIGN_LEFT)
                }

                // Send text
                success = success && sendData(text.toByteArray())

                // Feed lines
                success = success && sendData(ESC_LINE_FEED)
                // Feed count before the cut: with the default extraLines of 2, ESC/POS gets 1 + 1
                // + 2 = 4 feeds and Star gets 1 + 2 = 3. Zero or a negative extraLines adds none.
                if (!isStarPrinter) success = success && sendData(ESC_LINE_FEED)  // Extra line for ESC/POS only


                for (i in 0 until extraLines) {
                    success = success && sendData(ESC_LINE_FEED)
                }

                // Cut paper
                success = success && sendData(if (isStarPrinter) STAR_CUT_PARTIAL else ESC_CUT_PAPER)

                success
            } catch (e: Exception) {
                Log.e("USBPrinter", "Error printing text", e)
                false
            }
        }
    }

    /**
     * Prints bold, centered text followed by two line feeds and never cuts. The ESC/POS path
     * leaves bold and centering set for later jobs until printText resets them. The Star path
     * turns bold off but leaves centering set.
     */
    suspend fun printCenteredText(text: String): Boolean {
        return withContext(Dispatchers.IO) {
            if (usbConnection == null || endpointOut == null) return@withContext false

            try {
                var success = if (isStarPrinter) {
                    // Star Line Mode commands
                    sendData(ESC_INIT) &&
                    sendData(STAR_BOLD_ON) &&
                    sendData(STAR_ALIGN_CENTER)
                } else {
                    // ESC/POS commands
                    sendData(ESC_FONT_BOLD) &&
                    sendData(ESC_ALIGN_CENTER)
                }

                // Send text
                success = success && sendData(text.toByteArray())

                // Feed lines
                success = success && sendData(ESC_LINE_FEED)
                success = success && sendData(ESC_LINE_FEED)

                // Reset bold if Star
                if (isStarPrinter) success = success && sendData(STAR_BOLD_OFF)

                success
            } catch (e: Exception) {
                Log.e("USBPrinter", "Error printing centered text", e)
                false
            }
        }
    }

    /**
     * Trims trailing blank rows and packs the remaining rows into 1-bit data, most significant bit
     * leftmost. It then sends the image as one ESC/POS raster block or as one Star raster command
     * per row.
     */
    suspend fun printBitmap(bitmap: Bitmap, extraLines: Int = 2): Boolean {
        return withContext(Dispatchers.IO) {
            Log.i("USBPrinter", "printBitmap called with bitmap size: ${bitmap.width}${bitmap.height}, extraLines: $extraLines")
            
            if (usbConnection == null || endpointOut == null) {
                Log.e("USBPrinter", "Cannot print bitmap - no connection or endpoint")
                return@withContext false
            }

            try {
                // Find the last row with actual content (dark pixels)
                val width = bitmap.width
                // Only blank rows at the bottom are removed; blank rows at the top and blank
                // columns at the sides are kept.
                var effectiveHeight = 0
                
                // Scan from bottom up to find last non-blank row
                for (y in (bitmap.height - 1) downTo 0) {
                    var rowHasContent = false
                    for (x in 0 until width) {
                        val pixel = bitmap.getPixel(x, y)
                        // Check if pixel is dark
                        val gray = (0.299 * Color.red(pixel) + 0.587 * Color.green(pixel) + 0.114 * Color.blue(pixel)).toInt()
                        // A pixel prints only when its luma (0.299 R + 0.587 G + 0.114 B) is below
                        // 128 and its alpha is at least 128. Pure red gives 76 and prints, while
                        // fully transparent black does not.
                        if (gray < 128 && Color.alpha(pixel) >= 128) {  // Found a dark, opaque pixel
                            rowHasContent = true
                            break
                        }
                    }
                    if (rowHasContent) {
                        // For a 300-row bitmap whose lowest dark pixel is at y = 199, the scan
                        // stops there and effectiveHeight becomes 200.
                        effectiveHeight = y + 1
                        break
                    }
                }
                
                // If entire image is blank, set minimum height
                if (effectiveHeight == 0) effectiveHeight = 1
                
                Log.i("USBPrinter", "Bitmap effective height after trim: $effectiveHeight (was ${bitmap.height})")

                // Convert bitmap to monochrome byte array (only up to effective height)
                val bytesPerLine = (width + 7) / 8
                // Rows are rounded up to whole bytes: width 384 gives 48 bytes, and width 385
                // gives 49 with the low seven bits of the last byte unused. The array starts
                // zeroed, so only dark pixels are written. An all-blank image was given height 1
                // above, so one empty row is still sent.
                val imageData = ByteArray(bytesPerLine * effectiveHeight)

                for (y in 0 until effectiveHeight) {
                    for (x in 0 until width) {
                        val pixel = bitmap.getPixel(x, y)
                        val gray = (0.299 * Color.red(pixel) + 0.587 * Color.green(pixel) + 0.114 * Color.blue(pixel)).toInt()

                        // If pixel is dark (below threshold) and opaque, set bit to 1 (print black)
                        if (gray < 128 && Color.alpha(pixel) >= 128) {
                            // Pixel x goes in byte x / 8 of its row, most significant bit first;
                            // for example x = 10 lands in byte 1 of the row at bit 5, mask 0x20.
                            val byteIndex = y * bytesPerLine + x / 8
                            val bitIndex = 7 - (x % 8)
                            imageData[byteIndex] = (imageData[byteIndex].toInt() or (1 shl bitIndex)).toByte()
                        }
                    }
                }

                Log.d("USBPrinter", "Sending print commands...")
                var success = true
                // The Star sequence resets the printer, enters raster mode and sends three setup
                // commands before any rows. Once any send fails, the later sends are skipped.
                if (isStarPrinter) {
                    // Initialize, then enter raster mode
                     success = sendData(ESC_INIT) &&
                              sendData(STAR_RASTER_ENTER) &&
                              sendData(byteArrayOf(0x1B, 0x2A, 0x72, 0x50, 0x30, 0x00)) && // page length: continuous
                              sendData(byteArrayOf(0x1B, 0x2A, 0x72, 0x45, 0x31, 0x33, 0x00)) && // EOT: feed, partial cut
                              sendData(byteArrayOf(0x1B, 0x2A, 0x72, 0x51, 0x31, 0x00)) // print quality: normal

                    // Send raster data one line at a time
                    // Format: 'b' nL nH [line data] - where nL,nH = 16-bit line length
                    val nL = (bytesPerLine and 0xFF).toByte()
                    // The row length is split into low and high bytes: 48 gives nL 48 and nH 0,
                    // and 300 gives nL 44 and nH 1. The same pair is reused for every row.
                    val nH = ((bytesPerLine shr 8) and 0xFF).toByte()

                    for (y in 0 until effectiveHeight) {
                        val lineData = ByteArray(bytesPerLine)
                        System.arraycopy(imageData, y * bytesPerLine, lineData, 0, bytesPerLine)

                        // Each row is a separate bulk transfer of 3 + bytesPerLine bytes, so a
                        // 200-row image needs 200 transfers. The loop stops at the first failed
                        // row.
                        val lineCommand = byteArrayOf(0x62, nL, nH) + lineData

                        success = success && sendData(lineCommand)
                        if (!success) break
                    }

                    // Raster mode is exited only when every row was sent.
                    success = success && sendData(STAR_RASTER_EXIT)
                } else {
                    // ESC/POS commands
                    success = sendData(ESC_ALIGN_CENTER) &&
                             sendData(GS_V_0) &&
                             sendData(byteArrayOf(
                                 (bytesPerLine and 0xFF).toByte(), ((bytesPerLine shr 8) and 0xFF).toByte(),
                                 (effectiveHeight and 0xFF).toByte(), ((effectiveHeight shr 8) and 0xFF).toByte()
                             )) &&
                             sendData(imageData) &&
                             sendData(ESC_LINE_FEED) &&
                             sendData(ESC_LINE_FEED)
                }

                // Feed extra lines
                if (isStarPrinter) {
                    // Star printers get plain line feeds here, and no cut command is sent on this
                    // path.
                    for (i in 0 until extraLines) {
                        success = success && sendData(ESC_LINE_FEED)
                    }
                } else {
                    // Feed extra lines for ESC/POS
                    for (i in 0 until extraLines) {
                        // The ESC/POS path above sent the whole image in one transfer: a header of
                        // width in bytes and height, each low byte first, then all rows. A 384 by
                        // 200 image sends 48, 0, 200, 0 and then 9600 data bytes, followed by two
                        // line feeds before these extra lines and the full cut.
                        success = success && sendData(ESC_LINE_FEED)
                    }
                    // Cut paper
                    success = success && sendData(ESC_CUT_PAPER)
                }

                if (success) {
                    Log.i("USBPrinter", "Bitmap printed successfully")
                } else {
                    Log.e("USBPrinter", "Failed to send all print data")
                }

                success
            } catch (e: Exception) {
                Log.e("USBPrinter", "Error printing bitmap", e)
                false
            }
        }
    }

    /**
     * Can be called when nothing is open, because every step is null-checked. The finally block
     * clears all state even if release or close throws, so afterwards every print method returns
     * false until connectToPrinter succeeds again.
     */
    fun disconnect() {
        try {
            if (usbInterface != null && usbConnection != null) {
                usbConnection?.releaseInterface(usbInterface)
            }
            usbConnection?.close()
        } catch (e: Exception) {
            Log.e("USBPrinter", "Error disconnecting", e)
        } finally {
            usbConnection = null
            usbInterface = null
            endpointOut = null
            usbDevice = null
            currentDeviceName = null
            isStarPrinter = false
        }
    }

    /**
     * After the null checks, confirms that the stored name is still a key in
     * UsbManager.deviceList. If it is not, or if the lookup throws, it calls disconnect, so this
     * query can change state. sendData calls it before every transfer.
     */
    fun isConnected(): Boolean {
        // Check if USB connection and device still exist
        if (usbConnection == null || usbDevice == null || endpointOut == null) {
            return false
        }

        // Check if device is still in the USB device list
        try {
            val deviceList = usbManager.deviceList
            val isDeviceStillConnected = if (currentDeviceName != null) {
                deviceList.containsKey(currentDeviceName) && deviceList[currentDeviceName] != null
            } else {
                false
            }

            // If device is no longer in list, disconnect
            if (!isDeviceStillConnected) {
                Log.w("USBPrinter", "USB device no longer in device list, disconnecting")
                disconnect()
                return false
            }

            return true
        } catch (e: Exception) {
            Log.e("USBPrinter", "Error checking USB connection: ${e.message}")
            disconnect()
            return false
        }
    }

    /**
     * Handles attach and detach broadcasts passed in by the caller. An attached device that passes
     * isLikelyESCPOSPrinter is returned for display but is not connected. A detach of the
     * connected device clears the connection. Every other case, including any detach and other
     * actions, returns null.
     */
    fun attachedDeviceChanged(intent: Intent): USBPrinterDevice? {
            when (intent.action) {
                UsbManager.ACTION_USB_DEVICE_ATTACHED -> {
                    val device: UsbDevice? = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)
                    device?.let {
                        // Check if it's likely a printer
                        if (isLikelyESCPOSPrinter(it)) {
                            return USBPrinterDevice(
                                name = getDeviceName(it),
                                deviceName = it.deviceName,
                                vendorId = it.vendorId,
                                productId = it.productId,
                                usbDevice = it
                            )
                        }
                    }
                }
                UsbManager.ACTION_USB_DEVICE_DETACHED -> {
                    val device: UsbDevice? = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)
                    device?.let {
                        // Matches by deviceName, the same key that connectToPrinter stored in
                        // currentDeviceName.
                        if (it.deviceName == currentDeviceName) {
                            disconnect()
                        }
                    }
                }
            }
        return null
    }
}
