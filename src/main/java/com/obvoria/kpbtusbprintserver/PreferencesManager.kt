/*
 * Wraps one private SharedPreferences file with typed getters and setters. Each setter stores
 * through apply, which updates the in-memory values at once and writes to disk later, so a read
 * right after a set returns the new value. When a key is absent, the getters return two extra
 * lines, the slip switch off, auto-connect off, and null for every saved-printer field.
 */
package com.obvoria.kpbtusbprintserver

import android.content.Context

/**
 * The app's settings in SharedPreferences: the screen's extra lines and drawer-slip switch, which
 * the print server reads, and the last printer that auto-connect uses.
 */
class PreferencesManager(context: Context) {

    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    companion object {
        private const val PREFS_NAME = "kp_print_server"
        private const val KEY_EXTRA_LINES = "extra_lines"
        private const val KEY_DRAWER_PRINT_INDICATOR = "drawer_print_indicator"
        private const val KEY_LAST_PRINTER_ADDRESS = "last_printer_address"
        private const val KEY_LAST_PRINTER_NAME = "last_printer_name"
        private const val KEY_LAST_PRINTER_TYPE = "last_printer_type"
        private const val KEY_AUTO_CONNECT = "auto_connect"
    }

    fun getExtraLines(): Int = prefs.getInt(KEY_EXTRA_LINES, 2)

    fun setExtraLines(lines: Int) = prefs.edit().putInt(KEY_EXTRA_LINES, lines).apply()

    fun isDrawerPrintIndicatorEnabled(): Boolean = prefs.getBoolean(KEY_DRAWER_PRINT_INDICATOR, false)

    fun setDrawerPrintIndicatorEnabled(enabled: Boolean) =
        prefs.edit().putBoolean(KEY_DRAWER_PRINT_INDICATOR, enabled).apply()

    /**
     * Null until saveLastPrinter has stored an address.
     */
    fun getLastPrinterAddress(): String? = prefs.getString(KEY_LAST_PRINTER_ADDRESS, null)

    fun getLastPrinterName(): String? = prefs.getString(KEY_LAST_PRINTER_NAME, null)

    /**
     * Null unless something has stored the type key; this class never writes it.
     */
    fun getLastPrinterType(): String? = prefs.getString(KEY_LAST_PRINTER_TYPE, null)

    /**
     * Stores address and name in one edit, so both land together.
     */
    fun saveLastPrinter(address: String, name: String) =
        prefs.edit().putString(KEY_LAST_PRINTER_ADDRESS, address).putString(KEY_LAST_PRINTER_NAME, name).apply()

    /**
     * Changes only the name and leaves the saved address as it is.
     */
    fun setLastPrinterName(name: String) = prefs.edit().putString(KEY_LAST_PRINTER_NAME, name).apply()

    fun isAutoConnectEnabled(): Boolean = prefs.getBoolean(KEY_AUTO_CONNECT, false)

    fun setAutoConnectEnabled(enabled: Boolean) = prefs.edit().putBoolean(KEY_AUTO_CONNECT, enabled).apply()
}
