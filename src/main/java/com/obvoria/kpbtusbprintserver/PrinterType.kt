/*
 * Tells which of two links a printer uses: Bluetooth or USB.
 */
package com.obvoria.kpbtusbprintserver

enum class PrinterType {
    BLUETOOTH,
    USB
}
