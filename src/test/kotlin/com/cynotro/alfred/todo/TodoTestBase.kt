package com.cynotro.alfred.todo

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.cynotro.alfred.MainActivity
import com.cynotro.alfred.R
import com.cynotro.alfred.data.Alfred
import com.cynotro.alfred.data.AlfredSettings
import com.cynotro.alfred.freshSnackbars
import com.cynotro.alfred.stubs.StubServer
import com.cynotro.alfred.stubs.StubTodo
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import java.net.ServerSocket
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** Starts the stand-in server, pairs the app with it and drives MainActivity on the to-do screens. */
abstract class TodoTestBase {
    lateinit var server: StubServer
    lateinit var controller: ActivityController<MainActivity>
    val context: Context get() = RuntimeEnvironment.getApplication()
    val settings: AlfredSettings get() = Alfred.settings(context)

    /** A 127.0.0.1 port nobody listens on: pointing the app there makes the server "away". */
    val away: String by lazy { "http://127.0.0.1:" + ServerSocket(0).use { it.localPort } }

    @Before
    fun startServer() {
        server = StubServer(port = 0).start()
        AlfredSettings.useForTest { it.getSharedPreferences("todo-test", Context.MODE_PRIVATE) }
        Alfred.resetForTest()
        TodoStore.resetForTest()
        settings.baseUrl = server.baseUrl
        settings.token = StubServer.OWNER_TOKEN
        settings.groupingMode = GroupMode.DEFAULT.key
        // A fresh WorkManager for this test's application, so the app can schedule its background drain.
        listOf("sDelegatedInstance", "sDefaultInstance").forEach {
            WorkManagerImpl::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, null)
        }
        WorkManager.initialize(context, Configuration.Builder().build())
        freshSnackbars()
    }

    @After
    fun stopServer() {
        if (::controller.isInitialized) controller.pause().stop().destroy()
        // No drain scheduled here may run into the next test's queue.
        WorkManager.getInstance(context).cancelAllWork().result.get()
        server.stop()
    }

    /** Starts MainActivity on [link] and waits until the board (or what the link opens) has settled. */
    fun launch(link: String = "alfred://todo"): MainActivity {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage(context.packageName)
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        settle()
        return controller.get()
    }

    /** Runs the main looper while the network answers, until [done] holds (or fails after 10 s). */
    fun waitFor(what: String = "condition", done: () -> Boolean) {
        val until = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < until) { "timed out waiting for $what; on screen: ${texts()}" }
            idle()
            Thread.sleep(20)
        }
        idle()
    }

    fun settle(ms: Long = 300) {
        val until = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < until) { idle(); Thread.sleep(20) }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))

    fun <T> stub(block: com.cynotro.alfred.stubs.StubState.() -> T): T = synchronized(server.state) { server.state.block() }

    fun todo(title: String): StubTodo = stub { todos.first { it.title == title || it.rawText == title } }

    /** Every window on screen: the activity's and any dialog's (bottom sheets). */
    fun roots(): List<View> =
        listOf(controller.get().window.decorView) + ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView }

    /** The shown texts, in order. */
    fun texts(): List<String> = roots().flatMap { r -> views(r).filterIsInstance<TextView>().map { it.text.toString() } }

    fun views(view: View): Sequence<View> = sequence {
        if (!view.isShown) return@sequence
        yield(view)
        if (view is ViewGroup) for (i in 0 until view.childCount) yieldAll(views(view.getChildAt(i)))
    }

    /** The shown view whose text is [text] (or starts with it, when [prefix]). */
    fun find(text: String, prefix: Boolean = false): TextView =
        roots().flatMap { views(it).toList() }.filterIsInstance<TextView>()
            .lastOrNull { if (prefix) it.text.startsWith(text) else it.text.toString() == text }
            ?: error("nothing shows \"$text\"; on screen: ${texts()}")

    fun tap(text: String, prefix: Boolean = false) {
        val v = find(text, prefix)
        generateSequence<View>(v) { it.parent as? View }.first { it.isClickable }.performClick()
        settle()
    }

    fun <T : View> view(id: Int): T = roots().firstNotNullOf { it.findViewById<T>(id)?.takeIf(View::isShown) }

    fun type(id: Int, text: String) {
        view<TextView>(id).text = text
        settle()
    }

    /** The row view (item_todo_row) that shows [title]. */
    fun row(title: String): View =
        views(controller.get().window.decorView).filter { it.id == R.id.row_title && (it as TextView).text.toString() == title }
            .map { generateSequence(it) { v -> v.parent as? View }.first { v -> v.id == R.id.row_root } }
            .lastOrNull() ?: error("no row shows \"$title\"; on screen: ${texts()}")
}
