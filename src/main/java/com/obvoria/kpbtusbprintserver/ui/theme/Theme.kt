/*
 * Wraps the app's content in Material 3 with the default light colour scheme.
 */
package com.obvoria.kpbtusbprintserver.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

@Composable
fun KPBTUSBPrintServerTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = lightColorScheme(), content = content)
}
