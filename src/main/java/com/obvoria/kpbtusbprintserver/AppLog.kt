/*
 * Each info or warning message goes to logcat, and after init it is also appended to a file as a
 * line of time, level/tag and text; append is synchronized so lines from different threads do not
 * interleave.
 */
package com.obvoria.kpbtusbprintserver

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Logs to logcat and appends each line to a log file in the app's files folder once [init] has
 * run.
 */
object AppLog {
    private const val FILE_NAME = "app.log"

    /**
     * Volatile so that a log call on another thread sees the file that init set.
     */
    @Volatile
    private var logFile: File? = null

    fun init(context: Context) {
        logFile = File(context.filesDir, FILE_NAME)
    }

    fun i(tag: String, message: String) {
        Log.i(tag, message)
        append("I", tag, message)
    }

    fun w(tag: String, message: String) {
        Log.w(tag, message)
        append("W", tag, message)
    }

    @Synchronized
    private fun append(level: String, tag: String, message: String) {
        // Before init has run, the message reaches logcat only.
        val file = logFile ?: return
        val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date())
        try {
            file.appendText("$time $level/$tag: $message\n")
        } catch (e: Exception) {
            Log.w("AppLog", "Could not write ${file.path}: ${e.message}")
        }
    }
}
