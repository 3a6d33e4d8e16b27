package com.obvoria.kpbtusbprintserver

import android.app.Notification
import android.graphics.Bitmap
import android.graphics.Color
import com.obvoria.kpbtusbprintserver.stubs.StandInPrinters
import java.io.ByteArrayOutputStream
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog

/** The service's start-up work and the network print jobs it serves on port 9100. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PrintServerServiceTest : AppTest() {
    /**
     * The tail the server adds to a job that has no cut of its own, written as hex to compare
     * against received output.
     */
    private val cut = "0A 0A 1D 56 01"

    /**
     * Pairing, a saved address and auto-connect together make the service connect to Bluetooth
     * when it starts.
     */
    private fun saveBluetoothPrinter() {
        pairBluetoothPrinter()
        prefs.saveLastPrinter(BT_ADDRESS, BT_NAME)
        prefs.setAutoConnectEnabled(true)
    }

    /** A service connected to the stand-in USB printer, its server listening. */
    private fun serviceOnUsbPrinter(): PrintServerService {
        attachUsbPrinter(hasPermission = true)
        val service = startService()
        waitForServer(service)
        // These bytes arrive when the USB printer connects; they are cleared next so each test
        // sees only the bytes of its own jobs.
        waitFor("the USB printer") { received(USB_NAME) == "1B 40" }
        StandInPrinters.clear()
        return service
    }

    private fun job(vararg bytes: Int): String {
        StandInPrinters.clear()
        assertEquals("OK\n", sendJob(ByteArray(bytes.size) { bytes[it].toByte() }))
        return received(USB_NAME)
    }

    @Test
    fun runsInForegroundAndReportsTheServer() {
        val service = startService()
        // The foreground notification exists as soon as the service starts; the server's own
        // notification comes later, which is why it is polled.
        val foreground = shadowOf(service).lastForegroundNotification
        assertEquals("Print server is running", foreground.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        waitFor("the server notification") {
            notificationTexts().contains("Server running on ${NetworkUtils.getDeviceIpAddress()}:9100")
        }
    }

    @Test
    fun autoConnectsToTheSavedPrinter() {
        saveBluetoothPrinter()
        // A USB printer is attached too, yet it receives nothing: the saved Bluetooth printer is
        // used instead of the first USB one.
        attachUsbPrinter(hasPermission = true)
        startService()
        waitFor("the saved printer") { notificationTexts().contains("Connected to $BT_NAME") }
        assertEquals("1B 40", received(BT_ADDRESS))
        assertEquals("", received(USB_NAME))
    }

    @Test
    fun givesUpOnAnUnreachableSavedPrinterAfterThreeTries() {
        prefs.saveLastPrinter(BT_ADDRESS, BT_NAME)
        // With nothing paired, every attempt fails, and the log must hold exactly three attempt
        // lines before the failure notice.
        prefs.setAutoConnectEnabled(true) // Bluetooth is off
        startService()
        waitFor("the failure") { notificationTexts().contains("Failed to connect to $BT_NAME") }
        val attempts = ShadowLog.getLogsForTag("PrintServerService").count { it.msg.startsWith("Auto-connect attempt") && it.msg.contains(" of 3 to ") }
        assertEquals(3, attempts)
    }

    @Test
    fun connectsAndSavesTheFirstUsbPrinterWhenNoneIsSaved() {
        // Nothing is saved, so the service picks the attached USB printer and stores it with
        // auto-connect switched on.
        serviceOnUsbPrinter()
        waitFor("the saved printer") { prefs.getLastPrinterAddress() == USB_NAME }
        assertEquals("Stand-in USB", prefs.getLastPrinterName())
        assertTrue(prefs.isAutoConnectEnabled())
    }

    @Test
    fun ticklesAnIdleBluetoothLink() {
        saveBluetoothPrinter()
        startService()
        // The longer timeout gives the idle link time to receive the tickle after the bytes sent
        // on connect.
        waitFor("the keep-alive tickle", 45_000) { received(BT_ADDRESS) == "1B 40 10 04 01" }
    }

    @Test
    fun printsPngJobsAsImagesAndOtherBytesRaw() {
        // Zero extra lines, so nothing sits between the image and the cut.
        prefs.setExtraLines(0)
        serviceOnUsbPrinter()
        val image = Bitmap.createBitmap(16, 2, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLACK) }
        val png = ByteArrayOutputStream().also { image.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        assertEquals("OK\n", sendJob(png))
        // A 16 x 2 black image is 16 / 8 = 2 bytes a row and 2 rows, shown as 02 00 and 02 00.
        // Every pixel is dark, so all four data bytes are FF.
        assertEquals("1B 61 01 1D 76 30 00 02 00 02 00 FF FF FF FF $cut", received(USB_NAME))
        assertEquals("${ascii("Hello\n")} $cut", job(*"Hello\n".toByteArray().map { it.toInt() }.toIntArray()))
        // The first 20 bytes still carry the PNG header, so the job is treated as an image, fails
        // to decode and gets an error reply.
        assertEquals("ERROR: Failed to decode image\n", sendJob(png.copyOf(20)))
    }

    @Test
    fun addsACutOnlyToJobsWithoutOne() {
        serviceOnUsbPrinter()
        // A job that already ends in a cut is passed on unchanged.
        assertEquals("41 1D 56 00", job(0x41, 0x1D, 0x56, 0x00))
        // Each of these three 1B forms also counts as a cut, so nothing is added.
        for (escCut in listOf(0x64, 0x69, 0x6D)) {
            assertEquals("41 1B %02X 03".format(escCut), job(0x41, 0x1B, escCut, 0x03))
        }
        assertEquals("41 $cut", job(0x41))
    }

    @Test
    fun drawerOnlyJobsGetASlipOnlyWhenItIsSwitchedOn() {
        serviceOnUsbPrinter()
        // Drawer-only jobs, in either of these two forms, get neither a slip nor a cut while the
        // switch is off.
        assertEquals("1B 70 00 19 FA", job(0x1B, 0x70, 0x00, 0x19, 0xFA))
        assertEquals("10 14 01 00 01", job(0x10, 0x14, 0x01, 0x00, 0x01))
        // The same drawer prefix padded to 33 bytes is no longer treated as drawer-only, so it
        // gets the cut.
        val longJob = IntArray(33) { 0x20 }.also { it[0] = 0x1B; it[1] = 0x70 }
        assertTrue(job(*longJob).endsWith(cut))
        prefs.setDrawerPrintIndicatorEnabled(true)
        assertEquals("1B 70 00 19 FA $cut", job(0x1B, 0x70, 0x00, 0x19, 0xFA))
    }

    @Test
    fun repliesWithAnErrorWhenNothingCanBePrinted() {
        val service = startService()
        waitForServer(service)
        // With no printer, the server tries three times and then replies with this error; an empty
        // job gets a different error.
        assertEquals("ERROR: Printer not connected after 3 attempts\n", sendJob("Hello\n".toByteArray()))
        assertEquals("ERROR: No data received\n", sendJob(ByteArray(0)))
    }

    @Test
    fun reconnectsWhenThePrinterDropped() {
        saveBluetoothPrinter()
        val service = startService()
        waitForServer(service)
        waitFor("the saved printer") { received(BT_ADDRESS) == "1B 40" }
        // Closing the shared socket makes the printer report that it is disconnected, so the next
        // job has to connect again.
        BluetoothPrinter.globalBluetoothSocket!!.close() // the printer went away
        assertEquals("OK\n", sendJob("Hi".toByteArray()))
        // The dropped link took its address along, so the server reconnects to the default printer.
        assertEquals("1B 40 ${ascii("Hi")} $cut", received(BluetoothPrinter.DEFAULT_PRINTER_ADDRESS))
    }

    @Test
    fun reportsAPortAlreadyInUse() {
        // The open ServerSocket holds the port for the whole block, so the service's bind fails;
        // use closes it afterwards.
        ServerSocket(PrintServer.PORT).use {
            val service = startService()
            waitFor("the failure") { notificationTexts().contains("Server failed to start") }
            assertFalse(service.printServer.isRunning())
            val statuses = ShadowLog.getLogsForTag("PrintServerService").map { it.msg }
            assertTrue(statuses.toString(), statuses.contains("Server status: Port 9100 is already in use"))
        }
    }
}
