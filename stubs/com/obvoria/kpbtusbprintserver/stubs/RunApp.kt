/*
 * The app's start on this machine (README): Robolectric launches MainActivity from the manifest
 * with one stand-in printer of each kind present and the Bluetooth permissions granted, then runs
 * it for -Dseconds (default 60). Print jobs sent to 127.0.0.1:9100 meanwhile land in
 * target/printer-output.bin; at the end the screen is saved to target/screen.png and its texts
 * are printed.
 */
package com.obvoria.kpbtusbprintserver.stubs

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.obvoria.kpbtusbprintserver.MainActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The single test keeps the main looper turning with a condition that never holds, so it always
 * runs the full time, then destroys the service. Screen texts are found by descending through view
 * groups to each Compose root and collecting editable and plain texts from its unmerged semantics
 * tree.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class RunApp {
    @Test
    fun run() {
        val seconds = System.getProperty("seconds", "60").toLong()
        val app = RuntimeEnvironment.getApplication()
        File("target").mkdirs()
        StandInPrinters.outputFile = File("target/printer-output.bin").apply { writeBytes(ByteArray(0)) }
        StandInPrinters.pairBluetoothPrinter(app, "00:11:22:33:44:55", "Stand-in Bluetooth Printer")
        StandInPrinters.attachUsbPrinter(app, "/dev/bus/usb/001/002", 0x04B8, "Stand-in USB Printer", true)
        val service = AppHost.createService()
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        println("App running for $seconds s: try  printf 'Hello\\n' | nc 127.0.0.1 9100")
        AppHost.runUntil(seconds * 1000) { false }

        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen (target/screen.png):")
        screenTexts(view).forEach { println("  $it") }
        service.destroy()
    }

    private fun screenTexts(view: View): List<String> {
        if (view is RootForTest) {
            val texts = mutableListOf<String>()
            fun walk(node: SemanticsNode) {
                node.config.getOrNull(SemanticsProperties.EditableText)?.let { texts += it.text }
                node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
                node.children.forEach(::walk)
            }
            walk(view.semanticsOwner.unmergedRootSemanticsNode)
            return texts
        }
        return (view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { screenTexts(group.getChildAt(it)) } }.orEmpty()
    }
}
