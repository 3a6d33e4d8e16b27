package com.obvoria.kpbtusbprintserver

import android.graphics.Bitmap

/**
 * The printer calls that [PrintServer] makes; [PrinterWrapper] routes them to the Bluetooth or
 * USB printer.
 */
interface PrinterInterface {
    suspend fun connectToPrinter(identifier: String): Boolean
    suspend fun printText(text: String, extraLines: Int = 2): Boolean
    suspend fun printCenteredText(text: String): Boolean
    suspend fun printBitmap(bitmap: Bitmap, extraLines: Int = 2): Boolean
    suspend fun printRaw(data: ByteArray, appendCut: Boolean): Boolean
    suspend fun openCashDrawer(printIndicator: Boolean): Boolean
    fun disconnect()
    fun isConnected(): Boolean
    fun getCurrentIdentifier(): String?
}
