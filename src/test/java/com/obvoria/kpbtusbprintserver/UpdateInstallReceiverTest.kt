/*
 * Sends UpdateInstallReceiver PackageInstaller status broadcasts and checks what each one does. A
 * pending-user-action status starts the intent from EXTRA_INTENT as a new task. Success writes the
 * status message to app.log in filesDir, and failure toasts the message or, when there is none,
 * the numeric status. installStatus idles the main looper after each broadcast, so the receiver
 * has finished before any assertion runs.
 */
package com.obvoria.kpbtusbprintserver

import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UpdateInstallReceiverTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun installStatus(status: Int, message: String? = null, confirm: Intent? = null) {
        app.sendBroadcast(
            Intent(app, UpdateInstallReceiver::class.java)
                .putExtra(PackageInstaller.EXTRA_STATUS, status)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message)
                .putExtra(Intent.EXTRA_INTENT, confirm)
        )
        // Robolectric delivers the broadcast through the main looper, so without this the receiver
        // would not yet have run.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun opensConfirmScreenLogsSuccessAndToastsFailure() {
        installStatus(PackageInstaller.STATUS_PENDING_USER_ACTION, confirm = Intent("confirm.INSTALL"))
        val started = shadowOf(app).nextStartedActivity
        assertEquals("confirm.INSTALL", started.action)
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

        installStatus(PackageInstaller.STATUS_SUCCESS, "v1.6")
        assertTrue(File(app.filesDir, "app.log").readText().contains("update: installed v1.6"))

        installStatus(PackageInstaller.STATUS_FAILURE, "disk full")
        assertEquals("Update not installed: disk full", ShadowToast.getTextOfLatestToast())
        // No message is sent here, so the toast shows the code instead: STATUS_FAILURE_ABORTED is
        // 3.
        installStatus(PackageInstaller.STATUS_FAILURE_ABORTED)
        assertEquals("Update not installed: status 3", ShadowToast.getTextOfLatestToast())
    }
}
