package com.obvoria.kpbtusbprintserver

import android.app.Application

/**
 * Application entrypoint. Initializes [AppLog] as early as possible and records the Android
 * system's memory-pressure callbacks in the log.
 */
class KpPrintApp : Application() {
    override fun onCreate() {
        super.onCreate()
        AppLog.init(this)
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        AppLog.i("KpPrintApp", "onTrimMemory level=$level")
    }

    override fun onLowMemory() {
        super.onLowMemory()
        AppLog.w("KpPrintApp", "onLowMemory")
    }
}
