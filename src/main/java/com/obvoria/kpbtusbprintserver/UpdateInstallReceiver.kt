/*
 * Handles the result broadcast from a PackageInstaller commit, branching on its status extra. A
 * pending-user-action status launches the system confirmation screen carried in the broadcast,
 * success is only logged, and every other status is logged and shown to the user as a long toast.
 */
package com.obvoria.kpbtusbprintserver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.widget.Toast

/**
 * Receives the result of PackageInstaller.{@link android.content.pm.PackageInstaller#commit}.
 *
 * With user-action confirmation, the first broadcast is
 * STATUS_PENDING_USER_ACTION: we must start the confirm intent carried in
 * EXTRA_INTENT to get the system install dialog.
 */
class UpdateInstallReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // With no status extra, the STATUS_FAILURE default sends the broadcast to the failure
        // branch.
        val status = intent.getIntExtra(
            PackageInstaller.EXTRA_STATUS,
            PackageInstaller.STATUS_FAILURE,
        )
        val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE).orEmpty()

        when (status) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                AppLog.i(TAG, "update: asking user to confirm")
                // The typed getParcelableExtra overload exists only from API 33, so older versions
                // use the deprecated one.
                val confirm =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                    } else {
                        @Suppress("DEPRECATION")
                        intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                    }
                // Starting an activity from a receiver's context, outside any activity, needs
                // FLAG_ACTIVITY_NEW_TASK.
                confirm?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // A null confirm intent is skipped, and a launch failure is only logged.
                try {
                    if (confirm != null) context.startActivity(confirm)
                } catch (e: Exception) {
                    AppLog.w(TAG, "update: could not open confirm screen: ${e.message}")
                }
            }
            PackageInstaller.STATUS_SUCCESS -> {
                AppLog.i(TAG, "update: installed $message")
            }
            else -> {
                AppLog.w(TAG, "update: not installed, status=$status $message")
                // A blank message falls back to the code, so status 3 with no message shows
                // "Update not installed: status 3".
                Toast.makeText(
                    context,
                    "Update not installed: " + if (message.isNotBlank()) message else "status $status",
                    Toast.LENGTH_LONG,
                ).show()
            }
        }
    }

    companion object {
        private const val TAG = "Updater"
    }
}
