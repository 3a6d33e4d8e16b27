/*
 * Plays the part of the Android system that Robolectric leaves to its caller: it creates
 * PrintServerService (through Robolectric) so that MainActivity's bindService receives the
 * service's binder, and runs the main looper while work on other threads waits for it.
 */
package com.obvoria.kpbtusbprintserver.stubs

import android.content.ComponentName
import android.os.Looper
import com.obvoria.kpbtusbprintserver.PrintServerService
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

object AppHost {
    fun createService(): ServiceController<PrintServerService> {
        val app = RuntimeEnvironment.getApplication()
        val controller = Robolectric.buildService(PrintServerService::class.java).create()
        // As on Android, unbinding does not call onServiceDisconnected.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false)
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, PrintServerService::class.java), controller.get().onBind(null)
        )
        return controller
    }

    /** Runs the main looper, its clock keeping pace, until [condition] holds or time runs out. */
    fun runUntil(timeoutMs: Long = 10_000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (condition()) return true
            Thread.sleep(20)
        }
        return condition()
    }
}
