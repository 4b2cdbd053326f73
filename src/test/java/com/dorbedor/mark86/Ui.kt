package com.dorbedor.mark86

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Test helpers: read and drive screens built in code, as a user would. */
object Ui {
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    fun texts(v: View): List<String> = views(v).filterIsInstance<TextView>().filter { it !is EditText }.map { it.text.toString() }

    fun screen(a: Activity) = texts(a.window.decorView.rootView)

    /** The first text view (button or label) on screen whose text starts with [text]. */
    fun view(root: View, text: String): TextView = views(root).filterIsInstance<TextView>()
        .firstOrNull { it !is EditText && it.text.toString().startsWith(text) } ?: error("no '$text' in ${texts(root)}")

    fun click(a: Activity, text: String) { view(a.window.decorView.rootView, text).performClick(); idle() }

    fun type(root: View, hint: String, value: String) {
        val e = views(root).filterIsInstance<EditText>().firstOrNull { it.hint?.toString() == hint } ?: error("no field '$hint'")
        e.setText(value)
    }

    fun type(a: Activity, hint: String, value: String) = type(a.window.decorView.rootView, hint, value)

    fun dialog(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?

    fun dialogText(): String { val d = shadowOf(dialog()!!); return "${d.title}|${d.message}" }

    fun press(which: Int) { dialog()!!.getButton(which).performClick(); idle() }

    fun toast(): String = ShadowToast.getTextOfLatestToast() ?: ""

    /** Waits for work on another thread that posts back to the UI. */
    fun waitFor(what: String, cond: () -> Boolean) {
        repeat(1000) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10)); if (cond()) return; Thread.sleep(10) }
        fail("timed out waiting for $what")
    }

    /** Clicks [text] and waits for the toast that work on another thread shows when done. */
    fun clickAndWait(a: Activity, text: String): String {
        ShadowToast.reset(); click(a, text)
        waitFor("a message after '$text'") { toast().isNotEmpty() }
        return toast()
    }

    /** A port for a stand-in, chosen once per JVM, with the app's address setting [property] pointed at it. */
    fun port(property: String): Int {
        System.getProperty(property)?.let { return java.net.URL(it).port }
        val p = java.net.ServerSocket(0).use { it.localPort }
        System.setProperty(property, "http://127.0.0.1:$p"); return p
    }

    /** Draws the activity's window into a PNG (NATIVE graphics) and prints its texts. */
    fun show(a: Activity, png: File) {
        val root = a.window.decorView.rootView
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 720, 1280)
        val bm = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888)
        root.draw(android.graphics.Canvas(bm))
        png.parentFile?.mkdirs(); png.outputStream().use { bm.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println(screen(a).filter { it.isNotBlank() }.joinToString("\n"))
    }
}
