package com.obvoria.kpbtusbprintserver

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import com.obvoria.kpbtusbprintserver.stubs.AppHost
import java.net.Socket
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun launcherShowsScreenAndBoundServiceServesPort9100() {
        val service = AppHost.createService()
        ActivityScenario.launch<MainActivity>(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName("com.obvoria.kpbtusbprintserver", MainActivity::class.java.name))
        compose.onNodeWithText("Select Printer").assertExists()
        compose.onNodeWithText("Network Print Server").assertExists()
        assertTrue(AppHost.runUntil { runCatching { Socket("127.0.0.1", PrintServer.PORT).close() }.isSuccess })
        compose.onNodeWithText("Stop Server").assertExists()
        service.destroy()
    }
}
