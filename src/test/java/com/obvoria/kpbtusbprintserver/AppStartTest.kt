/*
 * Checks start-up in two steps. First, the application's memory callbacks must reach the log file.
 * Second, launching the screen must show its controls while the bound service listens on port 9100
 * on localhost. After that the screen must report the running server and the device IP. The test
 * runs under Robolectric with native graphics so Compose can draw.
 */
package com.obvoria.kpbtusbprintserver

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import java.net.Socket
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest : AppTest() {

    @Test
    fun applicationInitialisesLogAndLogsMemoryCallbacks() {
        val application = app as KpPrintApp
        // The logged line has to carry the same level number that is passed in here.
        application.onTrimMemory(15)
        application.onLowMemory()
        val log = logFile().readText()
        assertTrue(log, log.contains("onTrimMemory level=15"))
        assertTrue(log, log.contains("W/KpPrintApp: onLowMemory"))
    }

    @Test
    fun launcherShowsScreenAndBoundServiceServesPort9100() {
        launchApp()
        compose.onNodeWithContentDescription("App Icon").assertExists()
        compose.onNodeWithText("v1.5").assertExists()
        compose.onNodeWithText("Extra lines").assertExists()
        compose.onNodeWithText("Drawer\nslip").assertExists()
        compose.onNodeWithText("Select Printer").assertExists()
        compose.onNodeWithText("Printer Status: Disconnected").assertExists()
        compose.onNodeWithText("Network Print Server").assertExists()
        // Connecting is retried until it succeeds, because the server may not be listening yet
        // when the screen first appears.
        waitFor("a connection on port 9100") { runCatching { Socket("127.0.0.1", PrintServer.PORT).close() }.isSuccess }
        waitForText("Stop Server")
        waitForText("IP: ${NetworkUtils.getDeviceIpAddress()}")
    }
}
