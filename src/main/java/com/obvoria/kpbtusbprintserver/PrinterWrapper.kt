/*
 * Routes connect, print, raw-byte, bitmap and cash-drawer calls to either a Bluetooth or a USB
 * printer object, and remembers which one is active in currentType. connectToPrinter picks the
 * backend from the shape of the identifier and records the type only when the connection succeeds.
 * Each print or drawer call first checks that the active backend still reports connected and
 * clears the type if not. It then falls back to whichever backend reports connected, trying USB
 * before Bluetooth, and only then dispatches. isConnected and getCurrentIdentifier run the same
 * auto-detection, so even query calls can change currentType, while disconnect always clears it.
 */
package com.obvoria.kpbtusbprintserver

import android.graphics.Bitmap
import android.util.Log

/**
 * Wrapper that provides a unified interface for both Bluetooth and USB printers
 * Automatically routes to the correct printer based on identifier format
 */
class PrinterWrapper(
    private val bluetoothPrinter: BluetoothPrinter,
    private val usbPrinter: USBPrinter
) : PrinterInterface {

    /**
     * Null means no backend is chosen. It is set by a successful connect or by auto-detection, and
     * cleared by disconnect or by a failed connection check in any of the routing methods.
     */
    private var currentType: PrinterType? = null

    /**
     * Returns the stored value without checking the backend, unlike isConnected, so it can still
     * name a backend whose link has since dropped.
     */
    fun getCurrentType(): PrinterType? = currentType

    /**
     * The old connection is dropped before the format check, so even a failed or unrecognised
     * identifier leaves the wrapper disconnected with currentType null. "AA:BB:CC:11:22:33" has a
     * colon and only hex digits and colons, so it goes to Bluetooth. "/dev/bus/usb/001/002" goes
     * to USB. "usb:1" fails the hex test because of 'u' and 's', then matches the "usb" prefix and
     * goes to USB.
     */
    override suspend fun connectToPrinter(identifier: String): Boolean {
        Log.i("PrinterWrapper", "Connecting to printer: $identifier")

        // Disconnect existing connection first
        disconnect()

        // Determine printer type by identifier format
        if (identifier.contains(":") && identifier.matches(Regex("[0-9A-Fa-f:]+"))) {
            // Bluetooth address format: XX:XX:XX:XX:XX:XX
            Log.i("PrinterWrapper", "Detected Bluetooth address format, connecting...")
            // On failure currentType stays null, because the disconnect call above already reset
            // it.
            val success = bluetoothPrinter.connectToPrinter(identifier)
            if (success) {
                currentType = PrinterType.BLUETOOTH
                Log.i("PrinterWrapper", "Successfully connected to Bluetooth printer")
            } else {
                Log.w("PrinterWrapper", "Failed to connect to Bluetooth printer")
            }
            return success
        } else if (identifier.startsWith("/dev/") || identifier.startsWith("usb")) {
            // USB device format: /dev/bus/usb/XXX/XXX or similar
            Log.i("PrinterWrapper", "Detected USB device format, connecting...")
            val success = usbPrinter.connectToPrinter(identifier)
            if (success) {
                currentType = PrinterType.USB
                Log.i("PrinterWrapper", "Successfully connected to USB printer")
            } else {
                Log.w("PrinterWrapper", "Failed to connect to USB printer")
            }
            return success
        } else {
            // An identifier such as "printer1" matches neither pattern and returns false without
            // contacting either backend, although the previous printer has already been
            // disconnected.
            Log.w("PrinterWrapper", "Unknown identifier format: $identifier")
            return false
        }
    }

    /**
     * There are three steps: drop a stale type, auto-detect a connected backend, then route. If
     * Bluetooth was current but has dropped while USB is connected, the text goes to the USB
     * printer instead of failing.
     */
    override suspend fun printText(text: String, extraLines: Int): Boolean {
        // Check if current printer is still connected - if not, reset
        when (currentType) {
            PrinterType.BLUETOOTH -> {
                if (!bluetoothPrinter.isConnected()) {
                    Log.w("PrinterWrapper", "Bluetooth printer no longer connected, checking for other printers")
                    currentType = null
                }
            }
            PrinterType.USB -> {
                if (!usbPrinter.isConnected()) {
                    Log.w("PrinterWrapper", "USB printer no longer connected, checking for other printers")
                    currentType = null
                }
            }
            null -> {}
        }

        // If no current connection, try to find any connected printer
        if (currentType == null) {
            // USB is tried first, so when both backends report connected and no type is set, USB
            // wins.
            if (usbPrinter.isConnected()) {
                currentType = PrinterType.USB
                Log.i("PrinterWrapper", "Auto-detected USB printer for text print")
            } else if (bluetoothPrinter.isConnected()) {
                currentType = PrinterType.BLUETOOTH
                Log.i("PrinterWrapper", "Auto-detected Bluetooth printer for text print")
            } else {
                Log.w("PrinterWrapper", "No printer connected for text print")
            }
        }

        Log.i("PrinterWrapper", "Printing text with type: $currentType, extraLines: $extraLines")

        // The backend's own result is returned as is. With no backend found, the call returns
        // false without attempting to print.
        return when (currentType) {
            PrinterType.BLUETOOTH -> {
                Log.i("PrinterWrapper", "Routing to Bluetooth printer")
                bluetoothPrinter.printText(text, extraLines)
            }
            PrinterType.USB -> {
                Log.i("PrinterWrapper", "Routing to USB printer")
                usbPrinter.printText(text, extraLines)
            }
            null -> {
                Log.e("PrinterWrapper", "No printer type set, cannot print")
                false
            }
        }
    }

    /**
     * Uses the same stale-check, auto-detect and routing sequence as printText, without an
     * extra-lines argument.
     */
    override suspend fun printCenteredText(text: String): Boolean {
        // Check connection health before printing
        when (currentType) {
            PrinterType.BLUETOOTH -> {
                if (!bluetoothPrinter.isConnected()) {
                    Log.w("PrinterWrapper", "Bluetooth printer no longer connected, checking for other printers")
                    currentType = null
                }
            }
            PrinterType.USB -> {
                if (!usbPrinter.isConnected()) {
                    Log.w("PrinterWrapper", "USB printer no longer connected, checking for other printers")
                    currentType = null
                }
            }
            null -> {}
        }

        // If no current connection, try to find any connected printer
        if (currentType == null) {
            if (usbPrinter.isConnected()) {
                currentType = PrinterType.USB
                Log.i("PrinterWrapper", "Auto-detected USB printer for centered text print")
            } else if (bluetoothPrinter.isConnected()) {
                currentType = PrinterType.BLUETOOTH
                Log.i("PrinterWrapper", "Auto-detected Bluetooth printer for centered text print")
            } else {
                Log.w("PrinterWrapper", "No printer connected for centered text print")
            }
        }

        Log.i("PrinterWrapper", "Printing centered text with type: $currentType")

        return when (currentType) {
            PrinterType.BLUETOOTH -> {
                Log.i("PrinterWrapper", "Routing to Bluetooth printer")
                bluetoothPrinter.printCenteredText(text)
            }
            PrinterType.USB -> {
                Log.i("PrinterWrapper", "Routing to USB printer")
                usbPrinter.printCenteredText(text)
            }
            null -> {
                Log.e("PrinterWrapper", "No printer type set, cannot print")
                false
            }
        }
    }

    /**
     * Uses the same sequence as printText but logs nothing during auto-detection. The bytes and
     * appendCut are passed to the chosen backend unchanged.
     */
    override suspend fun printRaw(data: ByteArray, appendCut: Boolean): Boolean {
        // Check current printer is still connected
        when (currentType) {
            PrinterType.BLUETOOTH -> {
                if (!bluetoothPrinter.isConnected()) {
                    Log.w("PrinterWrapper", "Bluetooth printer no longer connected, checking for other printers")
                    currentType = null
                }
            }
            PrinterType.USB -> {
                if (!usbPrinter.isConnected()) {
                    Log.w("PrinterWrapper", "USB printer no longer connected, checking for other printers")
                    currentType = null
                }
            }
            null -> {}
        }

        // If no current connection, try to find any connected printer
        if (currentType == null) {
            // USB is again preferred over Bluetooth when both are connected and no type is set.
            if (usbPrinter.isConnected()) {
                currentType = PrinterType.USB
            } else if (bluetoothPrinter.isConnected()) {
                currentType = PrinterType.BLUETOOTH
            }
        }

        Log.i("PrinterWrapper", "Printing raw bytes (${data.size}) with type: $currentType, appendCut: $appendCut")
        return when (currentType) {
            PrinterType.BLUETOOTH -> bluetoothPrinter.printRaw(data, appendCut)
            PrinterType.USB -> usbPrinter.printRaw(data, appendCut)
            null -> {
                Log.e("PrinterWrapper", "No printer type set, cannot print raw")
                false
            }
        }
    }

    /**
     * Uses the same sequence as the print methods, with no warning logged when the active backend
     * has dropped. printIndicator is forwarded unchanged.
     */
    override suspend fun openCashDrawer(printIndicator: Boolean): Boolean {
        // Check current printer is still connected
        when (currentType) {
            PrinterType.BLUETOOTH -> {
                if (!bluetoothPrinter.isConnected()) {
                    currentType = null
                }
            }
            PrinterType.USB -> {
                if (!usbPrinter.isConnected()) {
                    currentType = null
                }
            }
            null -> {}
        }

        // If no current connection, try to find any connected printer
        if (currentType == null) {
            // A drawer request can switch the active backend here, just as a print call can.
            if (usbPrinter.isConnected()) {
                currentType = PrinterType.USB
            } else if (bluetoothPrinter.isConnected()) {
                currentType = PrinterType.BLUETOOTH
            }
        }

        Log.i("PrinterWrapper", "Opening cash drawer with type: $currentType, printIndicator: $printIndicator")
        return when (currentType) {
            PrinterType.BLUETOOTH -> bluetoothPrinter.openCashDrawer(printIndicator)
            PrinterType.USB -> usbPrinter.openCashDrawer(printIndicator)
            null -> {
                Log.e("PrinterWrapper", "No printer type set, cannot open drawer")
                false
            }
        }
    }

    /**
     * Uses the same sequence as printText, with the bitmap and extraLines passed to whichever
     * backend is selected.
     */
    override suspend fun printBitmap(bitmap: Bitmap, extraLines: Int): Boolean {
        // Check connection health before printing
        when (currentType) {
            PrinterType.BLUETOOTH -> {
                if (!bluetoothPrinter.isConnected()) {
                    Log.w("PrinterWrapper", "Bluetooth printer no longer connected, checking for other printers")
                    currentType = null
                }
            }
            PrinterType.USB -> {
                if (!usbPrinter.isConnected()) {
                    Log.w("PrinterWrapper", "USB printer no longer connected, checking for other printers")
                    currentType = null
                }
            }
            null -> {}
        }

        // If no current connection, try to find any connected printer
        if (currentType == null) {
            // Auto-detection here also updates currentType for later calls, not just for this
            // print.
            if (usbPrinter.isConnected()) {
                currentType = PrinterType.USB
                Log.i("PrinterWrapper", "Auto-detected USB printer for bitmap print")
            } else if (bluetoothPrinter.isConnected()) {
                currentType = PrinterType.BLUETOOTH
                Log.i("PrinterWrapper", "Auto-detected Bluetooth printer for bitmap print")
            } else {
                Log.w("PrinterWrapper", "No printer connected for bitmap print")
            }
        }

        Log.i("PrinterWrapper", "Printing bitmap with type: $currentType, extraLines: $extraLines")

        return when (currentType) {
            PrinterType.BLUETOOTH -> {
                Log.i("PrinterWrapper", "Routing to Bluetooth printer")
                bluetoothPrinter.printBitmap(bitmap, extraLines)
            }
            PrinterType.USB -> {
                Log.i("PrinterWrapper", "Routing to USB printer")
                usbPrinter.printBitmap(bitmap, extraLines)
            }
            null -> {
                Log.e("PrinterWrapper", "No printer type set, cannot print")
                false
            }
        }
    }

    /**
     * With a known type, only that backend is disconnected. With no type, both are disconnected,
     * which also covers a backend connected outside connectToPrinter that auto-detection has not
     * yet recorded.
     */
    override fun disconnect() {
        Log.i("PrinterWrapper", "Disconnecting printer, currentType: $currentType")
        when (currentType) {
            PrinterType.BLUETOOTH -> {
                Log.i("PrinterWrapper", "Disconnecting Bluetooth printer")
                bluetoothPrinter.disconnect()
            }
            PrinterType.USB -> {
                Log.i("PrinterWrapper", "Disconnecting USB printer")
                usbPrinter.disconnect()
            }
            null -> {
                Log.i("PrinterWrapper", "No current type, disconnecting both printers")
                // Disconnect both just to be safe
                bluetoothPrinter.disconnect()
                usbPrinter.disconnect()
            }
        }
        // The reset happens after the backend calls on every path, so the next operation starts
        // with auto-detection.
        currentType = null
        Log.i("PrinterWrapper", "Printer disconnected, currentType reset to null")
    }

    /**
     * This query has side effects: it may clear or change currentType. For example, if currentType
     * is BLUETOOTH, Bluetooth has dropped and USB is connected, it sets USB and returns true.
     */
    override fun isConnected(): Boolean {
        // Check all printers and auto-update currentType if found
        when (currentType) {
            PrinterType.BLUETOOTH -> {
                if (bluetoothPrinter.isConnected()) {
                    Log.d("PrinterWrapper", "Bluetooth printer still connected")
                    return true
                } else {
                    Log.w("PrinterWrapper", "Bluetooth printer disconnected, resetting type")
                    currentType = null
                }
            }
            PrinterType.USB -> {
                if (usbPrinter.isConnected()) {
                    Log.d("PrinterWrapper", "USB printer still connected")
                    return true
                } else {
                    Log.w("PrinterWrapper", "USB printer disconnected, resetting type")
                    currentType = null
                }
            }
            null -> {}
        }

        // Auto-detect any connected printer if currentType is null
        if (usbPrinter.isConnected()) {
            currentType = PrinterType.USB
            Log.i("PrinterWrapper", "Found USB printer connected")
            return true
        }

        if (bluetoothPrinter.isConnected()) {
            currentType = PrinterType.BLUETOOTH
            Log.i("PrinterWrapper", "Found Bluetooth printer connected")
            return true
        }

        Log.d("PrinterWrapper", "No printer connected")
        // Returning false leaves currentType null, so the next call will try auto-detection again.
        return false
    }

    /**
     * A USB printer is identified by its device name and a Bluetooth printer by its address. With
     * no type set, the first connected backend found becomes current as a side effect.
     */
    override fun getCurrentIdentifier(): String? {
        // Auto-detect current printer if currentType is null
        if (currentType == null) {
            if (usbPrinter.isConnected()) {
                currentType = PrinterType.USB
                return usbPrinter.currentDeviceName
            }
            if (bluetoothPrinter.isConnected()) {
                currentType = PrinterType.BLUETOOTH
                return bluetoothPrinter.getCurrentPrinterAddress()
            }
            // If neither backend reports connected, currentType stays null.
            return null
        }

        // When a type is already set, this does not check whether the backend is still connected,
        // so it can return the identifier of a printer that has since dropped.
        return when (currentType) {
            PrinterType.BLUETOOTH -> bluetoothPrinter.getCurrentPrinterAddress()
            PrinterType.USB -> usbPrinter.currentDeviceName
            // This branch is only there so the when expression covers every value of the nullable
            // type.
            null -> null
        }
    }
}
