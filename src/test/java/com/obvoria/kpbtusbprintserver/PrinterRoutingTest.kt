package com.obvoria.kpbtusbprintserver

import com.obvoria.kpbtusbprintserver.stubs.StandInPrinters
import com.obvoria.kpbtusbprintserver.stubs.StandInUsbManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** PrinterWrapper's routing, and the link rules of the Bluetooth and USB printers under it. */
@RunWith(RobolectricTestRunner::class)
class PrinterRoutingTest : AppTest() {
    private val bluetooth = BluetoothPrinter(app)
    private val usb = USBPrinter(app)
    private val wrapper = PrinterWrapper(bluetooth, usb)

    @Test
    fun routesByIdentifierAndDropsThePreviousPrinter() = runBlocking {
        pairBluetoothPrinter()
        attachUsbPrinter(hasPermission = true)
        assertTrue(wrapper.connectToPrinter(BT_ADDRESS))
        assertEquals(PrinterType.BLUETOOTH, wrapper.getCurrentType())
        assertTrue(wrapper.connectToPrinter(USB_NAME))
        assertEquals(PrinterType.USB, wrapper.getCurrentType())
        assertFalse(bluetooth.isConnected())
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
        assertTrue(wrapper.printRaw(byteArrayOf(0x41), false))
        assertEquals("41", received(USB_NAME))
        StandInPrinters.detachUsbPrinter(app, device)
        assertTrue(wrapper.printRaw(byteArrayOf(0x42), false))
        assertEquals("42", received(BT_ADDRESS))
        assertEquals(PrinterType.BLUETOOTH, wrapper.getCurrentType())
    }

    @Test
    fun bluetoothReusesALiveLinkAndDropsADeadOne() = runBlocking {
        pairBluetoothPrinter()
        assertTrue(bluetooth.connectToPrinter(BT_ADDRESS))
        assertTrue(BluetoothPrinter(app).connectToPrinter(BT_ADDRESS))
        assertEquals("1B 40", received(BT_ADDRESS))
        BluetoothPrinter.globalBluetoothSocket!!.close()
        assertFalse(bluetooth.isConnected())
        assertNull(bluetooth.getCurrentPrinterAddress())
        assertFalse(bluetooth.printText("Hi"))
    }

    @Test
    fun usbAsksForPermissionAndLosesADetachedDevice() = runBlocking {
        val device = attachUsbPrinter(hasPermission = false)
        assertFalse(usb.connectToPrinter(USB_NAME))
        assertEquals(USB_NAME, StandInUsbManager.lastRequest!!.first.deviceName)
        StandInPrinters.allowUsbPermission(app)
        assertTrue(usb.connectToPrinter(USB_NAME))
        StandInPrinters.detachUsbPrinter(app, device)
        assertFalse(usb.isConnected())
        assertNull(usb.currentDeviceName)
    }
}
