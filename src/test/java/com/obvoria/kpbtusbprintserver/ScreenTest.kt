package com.obvoria.kpbtusbprintserver

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbManager
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.obvoria.kpbtusbprintserver.stubs.StandInPrinters
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScreenTest : AppTest() {

    /**
     * Only the last three bytes of a cut; the line feeds before them are written out in each
     * expected string.
     */
    private val cut = "1D 56 01"

    /** Picks [label] in the Select Printer dialog and presses Connect. */
    private fun connectOnScreen(label: String) {
        // The printer list is filled in asynchronously, so the label is awaited before it is
        // clicked.
        click("Tap to select a printer")
        waitForText(label)
        click(label)
        click("Connect to Printer")
    }

    private fun connectBluetoothOnScreen() {
        pairBluetoothPrinter()
        launchApp()
        connectOnScreen("$BT_NAME (BLUETOOTH)")
        waitForText("Connected to: $BT_ADDRESS (Bluetooth)")
        // Clears the bytes sent on connect, so later assertions see only the output of the action
        // under test.
        StandInPrinters.clear()
    }

    @Test
    fun settingsPersistAndThePrintServerReadsThem() {
        attachUsbPrinter(hasPermission = true)
        val service = launchApp()
        val field = compose.onNodeWithText("Extra lines")
        // Digits are saved as typed, text containing a letter leaves the last saved value, and an
        // empty field reads back as 2.
        field.performTextReplacement("4")
        assertEquals(4, prefs.getExtraLines())
        field.performTextReplacement("4a")
        assertEquals(4, prefs.getExtraLines())
        field.performTextReplacement("")
        assertEquals(2, prefs.getExtraLines())

        // onNode requires exactly one match, and the drawer slip switch is the only toggleable
        // node on screen.
        compose.onNode(isToggleable()).performClick()
        assertTrue(prefs.isDrawerPrintIndicatorEnabled())
        waitForServer(service)
        assertEquals("OK\n", sendJob(byteArrayOf(0x1B, 0x70, 0x00, 0x19, 0xFA.toByte())))
        assertEquals("1B 40 1B 70 00 19 FA 0A 0A $cut", received(USB_NAME))
    }

    @Test
    fun selectPrinterDialogListsAndScans() {
        pairBluetoothPrinter()
        attachUsbPrinter(hasPermission = false)
        launchApp()
        click("Tap to select a printer")
        // This entry is listed without being paired, so waiting for it shows that the list has
        // loaded.
        waitForText("Landi Virtual Printer (BLUETOOTH)")
        compose.onNodeWithText("$BT_NAME (BLUETOOTH)").assertExists()
        compose.onNodeWithText("$USB_NAME (USB)").assertExists()

        click("Scan for Devices")
        // A registered discovery receiver shows that scanning has started.
        assertNotNull(activity { it.discoveryReceiver })
        // The screen unregisters the receiver on the activity, so the activity must have registered
        // it. Robolectric gives every context one ContextImpl, so the printer's context is read.
        activity { a ->
            val printer = MainActivity::class.java.getDeclaredField("bluetoothPrinter").apply { isAccessible = true }.get(a)
            assertSame(a, BluetoothPrinter::class.java.getDeclaredField("context").apply { isAccessible = true }.get(printer))
        }
        val found = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:01")
        shadowOf(found).setName("Found Printer")
        val paired = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(BT_ADDRESS)
        // One device is found twice, and the other is already paired; each must still be listed
        // only once.
        for (device in listOf(found, found, paired)) {
            app.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device))
        }
        waitForText("Found Printer (BLUETOOTH)")
        compose.onAllNodesWithText("Found Printer (BLUETOOTH)").assertCountEquals(1)
        compose.onAllNodesWithText("$BT_NAME (BLUETOOTH)").assertCountEquals(1)

        // Stopping the scan clears the receiver; closing the dialog during a scan clears it too
        // and removes the dialog.
        click("Stop Scanning")
        assertNull(activity { it.discoveryReceiver })
        click("Scan for Devices")
        assertNotNull(activity { it.discoveryReceiver })
        click("Close")
        assertNull(activity { it.discoveryReceiver })
        compose.onNodeWithText("Scan for Devices").assertDoesNotExist()

        // With the adapter off, the scan cannot start, so a toast appears and the dialog stays
        // open.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        click("Tap to select a printer")
        click("Scan for Devices")
        assertEquals("Unable to start scanning", toast())
        compose.onNodeWithText("Scan for Devices").assertExists()
    }

    @Test
    fun connectsBluetoothPrinterAfterAskingForPermissions() {
        pairBluetoothPrinter()
        launchApp()
        connectOnScreen("$BT_NAME (BLUETOOTH)")
        waitForText("Connected to: $BT_ADDRESS (Bluetooth)")
        assertEquals("Connected to $BT_NAME", toast())
        assertEquals("1B 40", received(BT_ADDRESS))
        assertEquals(BT_NAME, prefs.getLastPrinterName())
        // The permissions the activity asked for must include BLUETOOTH_CONNECT.
        val asked = activity { shadowOf(it).lastRequestedPermission.requestedPermissions.toList() }
        assertTrue(asked.toString(), asked.contains(Manifest.permission.BLUETOOTH_CONNECT))
    }

    @Test
    fun usbPrinterWithoutPermissionConnectsOnceAllowed() {
        attachUsbPrinter(hasPermission = false)
        launchApp()
        connectOnScreen("$USB_NAME (USB)")
        // Without USB permission the first connect fails and nothing is written to the printer.
        waitFor("the refusal") { toast() == "Failed to connect" }
        assertEquals("", received(USB_NAME))
        val permissionReceiver = shadowOf(app).registeredReceivers.single { it.intentFilter.hasAction("${app.packageName}.USB_PERMISSION") }
        // The receiver for the permission result is registered as not exported.
        assertEquals(Context.RECEIVER_NOT_EXPORTED, permissionReceiver.flags and Context.RECEIVER_NOT_EXPORTED)
        // Granting permission alone is enough to connect, with no further click on the screen.
        StandInPrinters.allowUsbPermission(app)
        waitForText("Connected to: $USB_NAME (USB)")
        assertEquals("1B 40", received(USB_NAME))
    }

    @Test
    fun printsTextSample() {
        connectBluetoothOnScreen()
        compose.onNodeWithText("Text to print").performTextReplacement("Hello")
        click("Print Text Sample")
        waitFor("the toast") { toast() == "Text sample printed" }
        // The sample's text comes after the bytes shown before it, followed by the line feeds and
        // the cut.
        assertEquals("1B 21 00 1B 61 00 ${ascii("Hello\n\n")} 0A 0A 0A 0A $cut", received(BT_ADDRESS))
    }

    @Test
    fun printsAppIconAsImageSample() {
        connectBluetoothOnScreen()
        click("Print Image Sample")
        waitFor("the toast") { toast() == "Image sample printed" }
        val bytes = received(BT_ADDRESS)
        // 48 x 48 icon: 6 bytes a row, 48 rows, a dark disc in the middle rows
        assertTrue(bytes, bytes.startsWith("1B 61 01 1D 76 30 00 06 00 30 00"))
        assertTrue(bytes, bytes.endsWith("0A 0A 0A 0A $cut"))
        // Some FF bytes must appear, meaning a row with eight dark pixels in a row.
        assertTrue(bytes, bytes.contains("FF FF"))
    }

    @Test
    fun opensCashDrawerWithSlipWhenSwitchIsOn() {
        connectBluetoothOnScreen()
        click("Open Cash Drawer")
        waitFor("the toast") { toast() == "Cash drawer opened" }
        // With the switch off, the printer gets only the drawer command, with no slip.
        assertEquals("1B 70 00 19 FA", received(BT_ADDRESS))
        StandInPrinters.clear()
        compose.onNode(isToggleable()).performClick()
        click("Open Cash Drawer")
        // Once the switch is on, the same button adds the slip's line feeds and the cut.
        waitFor("the slip") { received(BT_ADDRESS) == "1B 70 00 19 FA 0A 0A $cut" }
    }

    @Test
    fun disconnects() {
        connectBluetoothOnScreen()
        click("Disconnect")
        assertEquals("Disconnected from printer", toast())
        compose.onNodeWithText("Printer Status: Disconnected").assertExists()
        // Disconnect also clears the static Bluetooth socket.
        assertNull(BluetoothPrinter.globalBluetoothSocket)
    }

    @Test
    fun stopAndStartServerFromTheScreen() {
        val first = launchApp()
        waitForText("Stop Server")
        click("Stop Server")
        val service = ComponentName(app, PrintServerService::class.java)
        // Stop Server asks for the service to be stopped and unbinds from it; Robolectric only
        // records both.
        assertEquals(service, shadowOf(app).nextStoppedService.component)
        assertTrue(shadowOf(app).unboundServiceConnections.isNotEmpty())
        // Destroying the service by hand plays the system's part, after which the server is down
        // and the button changes.
        destroyService()
        assertFalse(first.printServer.isRunning())
        waitForText("Start Server")

        // Clears the record, so nextStartedService returns only the start made by the next click.
        shadowOf(app).clearStartedServices()
        // A new service is created by hand, because the screen's start request is only recorded.
        val second = startService()
        click("Start Server")
        assertEquals(service, shadowOf(app).nextStartedService.component)
        waitForServer(second)
        waitForText("Stop Server")
    }

    @Test
    fun usbAttachConnectsAndDetachDisconnects() {
        prefs.saveLastPrinter(BT_ADDRESS, BT_NAME) // auto-connect off: the service leaves USB alone
        val device = attachUsbPrinter(hasPermission = true)
        // Launching with an attach intent for the device makes the screen connect to it, even
        // though the saved printer is Bluetooth.
        val service = launchApp(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
        waitForText("Connected to: $USB_NAME (USB)")
        assertEquals("1B 40", received(USB_NAME))

        app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
        // The detach broadcast clears the service's USB device name, and the status then shows
        // disconnected.
        waitFor("the detach") { service.usbPrinter.currentDeviceName == null }
        waitForText("Printer Status: Disconnected")
    }
}
