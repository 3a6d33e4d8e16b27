/*
 * Tests PrinterWrapper over one BluetoothPrinter and one USBPrinter built on the test app, and
 * also tests those printers directly. It covers routing by identifier and the print order when no
 * printer was chosen through the wrapper. It covers the Bluetooth link kept in static fields,
 * which is reused while live, dropped when dead, and written one job at a time. It also covers
 * transparent pixels printing as blank paper, and USB permission and detach. The calls are suspend
 * functions, so each test runs inside runBlocking.
 */
package com.obvoria.kpbtusbprintserver

import android.graphics.Bitmap
import com.obvoria.kpbtusbprintserver.stubs.StandInPrinters
import com.obvoria.kpbtusbprintserver.stubs.StandInUsbManager
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** PrinterWrapper's routing, and the link rules of the Bluetooth and USB printers under it. */
@RunWith(RobolectricTestRunner::class)
class PrinterRoutingTest : AppTest() {
    /**
     * JUnit creates a new test instance for each test, so every test gets fresh printers and a
     * fresh wrapper.
     */
    private val bluetooth = BluetoothPrinter(app)
    private val usb = USBPrinter(app)
    private val wrapper = PrinterWrapper(bluetooth, usb)

    @Test
    fun routesByIdentifierAndDropsThePreviousPrinter() = runBlocking {
        pairBluetoothPrinter()
        attachUsbPrinter(hasPermission = true)
        // The Bluetooth address goes to the Bluetooth printer and the device path goes to USB;
        // connecting the second drops the first.
        assertTrue(wrapper.connectToPrinter(BT_ADDRESS))
        assertEquals(PrinterType.BLUETOOTH, wrapper.getCurrentType())
        assertTrue(wrapper.connectToPrinter(USB_NAME))
        assertEquals(PrinterType.USB, wrapper.getCurrentType())
        assertFalse(bluetooth.isConnected())
        // Identifiers that no printer knows fail. After a failure there is no current type and USB
        // is disconnected too.
        assertFalse(wrapper.connectToPrinter("AA:BB"))
        assertFalse(wrapper.connectToPrinter("printer-1"))
        assertNull(wrapper.getCurrentType())
        assertFalse(usb.isConnected())
    }

    @Test
    fun printsOnUsbFirstWhenNoPrinterIsSelected() = runBlocking {
        pairBluetoothPrinter()
        val device = attachUsbPrinter(hasPermission = true)
        assertTrue(bluetooth.connectToPrinter(BT_ADDRESS))
        assertTrue(usb.connectToPrinter(USB_NAME))
        StandInPrinters.clear()
        // Both links are up, but none was chosen through the wrapper, so printRaw sends to USB
        // first.
        assertTrue(wrapper.printRaw(byteArrayOf(0x41), false))
        assertEquals("41", received(USB_NAME))
        StandInPrinters.detachUsbPrinter(app, device)
        // Once USB is detached, the job falls through to Bluetooth, and Bluetooth becomes the
        // current type.
        assertTrue(wrapper.printRaw(byteArrayOf(0x42), false))
        assertEquals("42", received(BT_ADDRESS))
        assertEquals(PrinterType.BLUETOOTH, wrapper.getCurrentType())
    }

    @Test
    fun bluetoothReusesALiveLinkAndDropsADeadOne() = runBlocking {
        pairBluetoothPrinter()
        assertTrue(bluetooth.connectToPrinter(BT_ADDRESS))
        // A second instance reuses the live static link, so the printer gets the connect bytes
        // only once.
        assertTrue(BluetoothPrinter(app).connectToPrinter(BT_ADDRESS))
        assertEquals("1B 40", received(BT_ADDRESS))
        // Closing the static socket makes the first instance report disconnected, forget its
        // address and refuse to print.
        BluetoothPrinter.globalBluetoothSocket!!.close()
        assertFalse(bluetooth.isConnected())
        assertNull(bluetooth.getCurrentPrinterAddress())
        assertFalse(bluetooth.printText("Hi"))
    }

    @Test
    fun bluetoothPrintsTransparentPixelsAsPaper() = runBlocking {
        pairBluetoothPrinter()
        assertTrue(bluetooth.connectToPrinter(BT_ADDRESS))
        StandInPrinters.clear()
        // A new ARGB_8888 bitmap is fully transparent. At 8 x 1 that is 1 byte a row and 1 row,
        // and the byte is 00, which is blank paper.
        assertTrue(bluetooth.printBitmap(Bitmap.createBitmap(8, 1, Bitmap.Config.ARGB_8888), 0))
        assertEquals("1B 61 01 1D 76 30 00 01 00 01 00 00 0A 0A 1D 56 01", received(BT_ADDRESS))
    }

    @Test
    fun bluetoothPrintersSharingTheLinkWriteOneJobAtATime() = runBlocking {
        pairBluetoothPrinter()
        assertTrue(bluetooth.connectToPrinter(BT_ADDRESS))
        val written = ByteArrayOutputStream()
        val firstWriteHeld = CountDownLatch(1)
        val release = CountDownLatch(1)
        // Replaces the static stream with one whose first write blocks until release, so the test
        // can watch what the second job does meanwhile.
        BluetoothPrinter.globalOutputStream = object : OutputStream() {
            override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)
            override fun write(b: ByteArray, off: Int, len: Int) {
                // Only the first write call blocks, and it blocks before recording anything; later
                // writes pass straight through.
                if (firstWriteHeld.count > 0) firstWriteHeld.countDown().also { release.await(5, TimeUnit.SECONDS) }
                synchronized(written) { written.write(b, off, len) }
            }
        }
        val first = async(Dispatchers.IO) { BluetoothPrinter(app).printText("A", 0) }
        assertTrue(firstWriteHeld.await(5, TimeUnit.SECONDS))
        val second = async(Dispatchers.IO) { BluetoothPrinter(app).printText("B", 0) }
        Thread.sleep(500)
        // After half a second nothing has been written: the first job is stuck in its write, and
        // the second has not written either.
        assertEquals("", synchronized(written) { hex(written.toByteArray()) })
        release.countDown()
        assertTrue(first.await() && second.await())
        val job = "1B 21 00 1B 61 00 %s 0A 0A 1D 56 01"
        // Each job comes out whole, A before B, with no bytes mixed between them.
        assertEquals("${job.format(ascii("A"))} ${job.format(ascii("B"))}", hex(written.toByteArray()))
    }

    @Test
    fun usbAsksForPermissionAndLosesADetachedDevice() = runBlocking {
        val device = attachUsbPrinter(hasPermission = false)
        // Without permission the connect fails but asks the USB manager for permission on this
        // device.
        assertFalse(usb.connectToPrinter(USB_NAME))
        assertEquals(USB_NAME, StandInUsbManager.lastRequest!!.first.deviceName)
        // The permission request's PendingIntent is aimed at this app's own package.
        assertEquals(app.packageName, shadowOf(StandInUsbManager.lastRequest!!.second).savedIntent.`package`)
        StandInPrinters.allowUsbPermission(app)
        assertTrue(usb.connectToPrinter(USB_NAME))
        // Detaching the device drops the connection and clears the stored device name.
        StandInPrinters.detachUsbPrinter(app, device)
        assertFalse(usb.isConnected())
        assertNull(usb.currentDeviceName)
    }
}
