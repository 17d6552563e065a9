/*
 * Drives MainActivity under Robolectric from system properties and reports what ends up on screen.
 * run() builds a launcher or VIEW intent, creates WorkManager's start-up provider, starts the
 * activity, then alternates taps with settle() before printing the text tree, the latest toast and
 * a screenshot. roots() and find() search the activity window together with every showing dialog,
 * so a tap can reach dialog buttons. Time moves only when settle() idles the paused main looper,
 * so answers from other threads are delivered between steps.
 */
package com.cynotro.alfred

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.startup.InitializationProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/**
 * Robolectric as the app's host: starts MainActivity (with the link in -Dalfred.link, if any), lets it
 * settle, taps the views whose texts -Dalfred.tap names (comma-separated, in order; `<back>` presses the
 * system back button), and prints what the screen shows; a PNG of the screen goes to target/screen.png. Not a test: run it by name
 * (`mvn -B -q test -Dtest=Launcher -Dalfred.link=alfred://todo`), see README.md.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h860dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {
    @Test
    fun run() {
        // An unset or blank property gives a launcher start; anything else is parsed as the VIEW
        // intent's data.
        val link = System.getProperty("alfred.link").orEmpty()
        val intent = if (link.isBlank()) Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        else Intent(Intent.ACTION_VIEW, Uri.parse(link))
        // As a device does at the app's start: create the manifest's start-up provider (WorkManager's initialiser)
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.cynotro.alfred.androidx-startup")
        // setup() runs create, start and resume; setPackage keeps the intent resolving to this
        // app.
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent.setPackage("com.cynotro.alfred")).setup().get()
        settle()
        // Entries are trimmed and empty ones dropped, so "Devices, <back>,," taps Devices and then
        // presses back.
        System.getProperty("alfred.tap").orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }.forEach { text ->
            if (text == "<back>") {
                activity.onBackPressedDispatcher.onBackPressed()
                println("(pressed back)")
            } else {
                // Roots are tried in order, so a match in the main window wins over one in a
                // dialog.
                val target = roots(activity).firstNotNullOfOrNull { find(it, text) }
                println(if (target == null) "(nothing shows \"$text\" to tap)" else "(tapped \"$text\")")
                // A missing target only prints a line; the run goes on and still settles.
                target?.performClick()
            }
            settle()
        }
        println("===== the screen =====")
        roots(activity).forEach { print(it, "") }
        ShadowToast.getTextOfLatestToast()?.let { println("toast: $it") }
        screenshot(activity)
    }

    private fun settle() {
        // alfred.settle sets the time in ms; when it is absent or not a number, 3000 is used.
        val until = System.currentTimeMillis() + (System.getProperty("alfred.settle")?.toLongOrNull() ?: 3000)
        while (System.currentTimeMillis() < until) {
            // Each pass moves the looper clock 50 ms and sleeps 50 ms of real time, so posted
            // delays and network answers advance at roughly the same pace.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
        }
    }

    /**
     * Dialogs draw in their own windows, outside the activity's decor view; dismissed dialogs that
     * are still tracked are filtered out.
     */
    private fun roots(activity: Activity): List<View> =
        listOf(activity.window.decorView) + ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView }

    private fun find(view: View, text: String): View? {
        // A hidden view hides its whole subtree from the search.
        if (!view.isShown) return null
        // The whole text must match, ignoring case.
        if (view is TextView && view.text.toString().equals(text, ignoreCase = true)) {
            var v: View? = view
            // Labels often sit inside a clickable row or button, so the search climbs to the
            // nearest clickable ancestor; if there is none, the text view itself is returned.
            while (v != null && !v.isClickable) v = v.parent as? View
            return v ?: view
        }
        // Depth-first in child order: the first match found is returned.
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), text)?.let { return it }
        return null
    }

    private fun print(view: View, indent: String) {
        if (!view.isShown) return
        var next = indent
        if (view is TextView) {
            // An empty EditText prints its hint in brackets, so an empty field with hint "Name"
            // shows as "[Name]".
            val text = view.text?.toString().orEmpty().ifEmpty { if (view is EditText) view.hint?.let { "[$it]" }.orEmpty() else "" }
            if (text.isNotBlank()) {
                println(indent + text.replace("\n", " / "))
                // Only views that printed text add a level, so children of a printed text indent
                // two more spaces.
                next = "$indent  "
            }
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) print(view.getChildAt(i), next)
    }

    private fun screenshot(activity: Activity) {
        val root = activity.window.decorView
        // A decor view that was never laid out has no size, and a bitmap cannot be created with a
        // zero dimension.
        if (root.width == 0 || root.height == 0) return
        val out = File("target/screen.png")
        // Any failure while drawing or writing the file prints one line instead of ending the run.
        runCatching {
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screenshot: ${out.absolutePath}")
        }.onFailure { println("(no screenshot: ${it.message})") }
    }
}
