package com.obvoria.kpbtusbprintserver

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.hardware.usb.UsbDevice
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.obvoria.kpbtusbprintserver.stubs.AppHost
import com.obvoria.kpbtusbprintserver.stubs.StandInPrinters
import java.io.File
import java.net.Socket
import java.util.concurrent.CompletableFuture
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

const val BT_ADDRESS = "00:11:22:33:44:55"
const val BT_NAME = "Stand-in BT"
const val USB_NAME = "/dev/bus/usb/001/002"
const val EPSON = 0x04B8

/**
 * Upper-case two-digit hex joined by spaces; for example the bytes 27 and 64 give "1B 40".
 */
fun hex(bytes: ByteArray): String = bytes.joinToString(" ") { "%02X".format(it) }

/**
 * Kotlin's toByteArray defaults to UTF-8, so plain ASCII text gives one byte per character.
 */
fun ascii(text: String): String = hex(text.toByteArray())

/** Starts the app as the host does and gives the stand-in printers, the screen and port 9100. */
@Config(qualifiers = "w411dp-h891dp")
abstract class AppTest {
    // An empty rule, because the activity comes from ActivityScenario in launchApp rather than
    // from the rule.
    @get:Rule
    val compose = createEmptyComposeRule()

    val app: Application = RuntimeEnvironment.getApplication()
    val prefs by lazy { PreferencesManager(app) }
    private val services = mutableListOf<ServiceController<PrintServerService>>()
    private var scenario: ActivityScenario<MainActivity>? = null

    // The Bluetooth printer keeps its link in static fields that outlive a test, so they are
    // cleared before each one.
    @Before
    fun resetPrinters() {
        StandInPrinters.clear()
        BluetoothPrinter.globalBluetoothSocket = null
        BluetoothPrinter.globalOutputStream = null
        BluetoothPrinter.globalCurrentPrinterAddress = null
    }

    @After
    fun stopApp() {
        // Closes the activity first and then destroys every service created during the test.
        scenario?.close()
        services.forEach { it.destroy() }
    }

    /** What the system does when the app starts and binds PrintServerService. */
    fun startService(): PrintServerService = AppHost.createService().also { services += it }.get()

    // Destroys the most recently created service and stops tracking it, so stopApp does not
    // destroy it a second time.
    fun destroyService() = services.removeLast().destroy()

    fun launchApp(
        intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    ): PrintServerService {
        // The service is created before the activity is launched, which is the order launchApp
        // always uses.
        val service = startService()
        scenario = ActivityScenario.launch(intent.setClassName(app, MainActivity::class.java.name))
        return service
    }

    fun <T> activity(read: (MainActivity) -> T): T {
        var result: T? = null
        // onActivity runs the block on the main thread before returning; the cast hands back
        // whatever read produced, null included.
        scenario!!.onActivity { result = read(it) }
        @Suppress("UNCHECKED_CAST")
        return result as T
    }

    fun pairBluetoothPrinter() = StandInPrinters.pairBluetoothPrinter(app, BT_ADDRESS, BT_NAME)

    fun attachUsbPrinter(hasPermission: Boolean): UsbDevice =
        StandInPrinters.attachUsbPrinter(app, USB_NAME, EPSON, "Stand-in USB", hasPermission)

    /** Waits with the screen's clock keeping pace, so its two-second refresh runs. */
    fun waitFor(what: String, timeoutMs: Long = 10_000, condition: () -> Boolean) =
        assertTrue("waited for $what", AppHost.runUntil(timeoutMs) { compose.mainClock.advanceTimeBy(20); condition() })

    fun waitForText(text: String) =
        waitFor(text) { runCatching { compose.onNodeWithText(text).assertExists() }.isSuccess }

    fun click(text: String) = compose.onNodeWithText(text).performClick()

    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    fun received(printer: String) = hex(StandInPrinters.receivedBy(printer))

    fun logFile() = File(app.filesDir, "app.log")

    fun notificationTexts(): List<String> =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .map { it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() }

    fun waitForServer(service: PrintServerService) = waitFor("the server") { service.printServer.isRunning() }

    /** Sends one job to port 9100 and returns the reply, running the main looper meanwhile. */
    fun sendJob(data: ByteArray): String {
        // The socket work runs on a pool thread; shutdownOutput marks the end of the job, and the
        // reply is then read until the server closes.
        val reply = CompletableFuture.supplyAsync {
            Socket("127.0.0.1", PrintServer.PORT).use { socket ->
                socket.getOutputStream().write(data)
                socket.shutdownOutput()
                socket.getInputStream().readBytes().decodeToString()
            }
        }
        // Polling isDone through waitFor keeps the main looper and clock moving, so the service
        // can handle the job.
        waitFor("the reply", 20_000) { reply.isDone }
        return reply.get()
    }
}
