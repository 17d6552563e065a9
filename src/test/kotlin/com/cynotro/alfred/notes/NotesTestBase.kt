package com.cynotro.alfred.notes

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.navigation.NavController
import androidx.navigation.Navigation
import com.cynotro.alfred.MainActivity
import com.cynotro.alfred.R
import com.cynotro.alfred.briefings.TestWork
import com.cynotro.alfred.data.Alfred
import com.cynotro.alfred.freshSnackbars
import com.cynotro.alfred.quicknotes.QuickNotesStore
import com.cynotro.alfred.stubs.StubServer
import com.cynotro.alfred.voice.NotesStore
import java.net.ServerSocket
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** MainActivity against the stand-in server, paired as its owner device, with fresh stores. */
abstract class NotesTestBase {
    protected val app: Application = RuntimeEnvironment.getApplication()
    protected val settings get() = Alfred.settings(app)
    protected lateinit var server: StubServer
    protected lateinit var controller: ActivityController<MainActivity>
    protected val activity get() = controller.get()
    protected val nav: NavController get() = Navigation.findNavController(activity, R.id.nav_host)

    @Before
    fun startServer() {
        server = StubServer(port = 0).start()
        TestWork.install(app)
        Alfred.resetForTest()
        QuickNotesStore.resetForTest()
        NotesStore.resetForTest()
        settings.baseUrl = server.baseUrl
        settings.token = StubServer.OWNER_TOKEN
        settings.notificationsAsked = true
        synchronized(server.state) { server.state.quickNotes.clear(); server.state.notes.clear() }
        freshSnackbars()
    }

    @After
    fun stopServer() {
        // A screen left running could answer into the next test's screen.
        if (::controller.isInitialized) controller.pause().stop().destroy()
        server.stop()
    }

    protected fun open(link: String) {
        controller = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup()
        idle()
    }

    /** Points the app at a port where nothing listens. */
    protected fun goOffline() {
        settings.baseUrl = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort }
    }

    /** The app's background drain, run until the stand-in has [cond] (the outbox waits out its backoff). */
    protected fun drainLater(cond: () -> Boolean) = waitFor("the background drain") {
        TestWork.run("alfred-outbox-drain")
        synchronized(server.state) { cond() }
    }

    protected fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

    /** Runs the main looper (its clock moving on) until [cond] holds; answers come from other threads. */
    protected fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what; the screen has ${screen()}" }
            idle()
            Thread.sleep(20)
        }
    }

    protected fun str(id: Int, vararg args: Any): String = app.getString(id, *args)

    private fun roots(): List<View> =
        listOf(activity.window.decorView) + ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView }

    private fun texts(v: View): List<TextView> = when {
        !v.isShown -> emptyList()
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        v is TextView -> listOf(v)
        else -> emptyList()
    }

    /** Every text on screen, dialogs included. */
    protected fun screen(): List<String> = roots().flatMap(::texts).map { it.text.toString() }

    protected fun shows(text: String) = screen().any { it.contains(text) }

    /** Taps the clickable view around the text shown as [text]. */
    protected fun tap(text: String) {
        var v: View? = roots().flatMap(::texts).firstOrNull { it.text.toString() == text }
            ?: error("nothing shows \"$text\"; the screen has ${screen()}")
        while (v != null && !v.isClickable) v = v.parent as? View
        checkNotNull(v).performClick()
        idle()
    }
}
