/*
 * Checks byte for byte what USBPrinter sends to a USB printer for text, centered text, bitmaps,
 * raw data and the cash drawer. Each check runs once for vendor 0x04B8, which gets ESC/POS
 * commands, and once for vendor 0x0519, which gets line-mode commands. It also checks that calls
 * report false when a transfer comes up short or the device is gone. received attaches a printer
 * named after the vendor id, connects, checks the connect bytes and clears the record. It then
 * returns, as hex, only what the one action sent.
 */
package com.obvoria.kpbtusbprintserver

import android.graphics.Bitmap
import android.graphics.Color
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import com.obvoria.kpbtusbprintserver.stubs.StandInPrinters
import com.obvoria.kpbtusbprintserver.stubs.StandInUsbDeviceConnection
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** A printer whose bulk endpoint takes at most 64 bytes a transfer. */
@Implements(UsbDeviceConnection::class)
class ShortTransferConnection : StandInUsbDeviceConnection() {
    /**
     * Passes on at most 64 bytes and reports that count, so a longer write is recorded only in
     * part and its caller sees fewer bytes than it asked to send.
     */
    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int =
        super.bulkTransfer(endpoint, buffer, minOf(length, 64), timeout)
}

/** The exact bytes an ESC/POS printer and a Star printer (vendor 0x0519) receive over USB. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class UsbPrinterCommandsTest {
    private val app = RuntimeEnvironment.getApplication()

    /** A 10 x 4 white bitmap with one dark pixel at (9, 1): two rows remain after the trim. */
    private fun bitmap() = Bitmap.createBitmap(10, 4, Bitmap.Config.ARGB_8888).apply {
        eraseColor(Color.WHITE)
        setPixel(9, 1, Color.BLACK)
    }

    /** Runs [action] on a freshly connected printer and returns what the printer received. */
    private fun received(vendorId: Int, action: suspend (USBPrinter) -> Boolean): String {
        StandInPrinters.clear()
        val name = "/dev/bus/usb/001/$vendorId"
        StandInPrinters.attachUsbPrinter(app, name, vendorId, "Printer", hasPermission = true)
        val printer = USBPrinter(app)
        runBlocking {
            assertTrue(printer.connectToPrinter(name))
            // Connecting sends only ESC @ (1B 40), the printer reset; clearing after it leaves
            // just the action's bytes.
            assertEquals("1B 40", hex(StandInPrinters.receivedBy(name)))
            StandInPrinters.clear()
            assertTrue(action(printer))
        }
        return hex(StandInPrinters.receivedBy(name))
    }

    @Test
    fun escPosPrinter() {
        val epson = 0x04B8
        // ESC ! 00 and ESC a 00 set normal print and left alignment before the text, and GS V 1 at
        // the end is the cut.
        assertEquals("1B 21 00 1B 61 00 48 69 0A 0A 0A 1D 56 01", received(epson) { it.printText("Hi", 1) })
        assertEquals("1B 21 08 1B 61 01 54 0A 0A", received(epson) { it.printCenteredText("T") })
        // Ten pixels wide gives 2 bytes a row, so GS v 0 carries width 2 and height 2, because
        // only rows 0 and 1 are sent. The row bytes are 00 00 and 00 40: pixel 9 is bit 0x40 of
        // the second byte, most significant bit first.
        assertEquals(
            "1B 61 01 1D 76 30 00 02 00 02 00 00 00 00 40 0A 0A 0A 1D 56 01",
            received(epson) { it.printBitmap(bitmap(), 1) }
        )
        assertEquals("41 0A 0A 1D 56 01", received(epson) { it.printRaw(byteArrayOf(0x41), true) })
        assertEquals("1B 70 00 19 FA", received(epson) { it.openCashDrawer(false) })
    }

    @Test
    fun starPrinterGetsLineModeCommands() {
        val star = 0x0519
        assertEquals("1B 40 1B 46 1B 1D 61 00 48 69 0A 0A 1B 64 03", received(star) { it.printText("Hi", 1) })
        assertEquals("1B 40 1B 45 1B 1D 61 01 54 0A 0A 1B 46", received(star) { it.printCenteredText("T") })
        assertEquals(
            "1B 40 1B 2A 72 41 1B 2A 72 50 30 00 1B 2A 72 45 31 33 00 1B 2A 72 51 31 00 " +
                "62 02 00 00 00 62 02 00 00 40 1B 2A 72 42 0A",
            received(star) { it.printBitmap(bitmap(), 1) }
        )
        assertEquals("41 1B 64 03", received(star) { it.printRaw(byteArrayOf(0x41), true) })
        assertEquals("07 1B 64 03", received(star) { it.openCashDrawer(true) })
    }

    @Test
    @Config(shadows = [ShortTransferConnection::class])
    fun transfersThatDoNotArriveAreFailures() = runBlocking {
        val name = "/dev/bus/usb/001/003"
        val device = StandInPrinters.attachUsbPrinter(app, name, 0x04B8, "Printer", hasPermission = true)
        val printer = USBPrinter(app)
        assertTrue(printer.connectToPrinter(name))
        // The 64-byte cap turns this 100-byte write into a failure.
        assertFalse(printer.printRaw(ByteArray(100), false))
        StandInPrinters.detachUsbPrinter(app, device)
        assertFalse(printer.printText("Hi"))
        assertFalse(printer.openCashDrawer(false))
    }
}
