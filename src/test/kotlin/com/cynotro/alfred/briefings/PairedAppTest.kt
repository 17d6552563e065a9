/*
 * Base for the Robolectric tests: before each test it starts StubServer on a free port, installs a
 * fresh TestWork WorkManager, resets the app's singletons and pairs the settings with the server's
 * owner token. After each test it destroys any activity it started and stops the server.
 * Subclasses seed briefings with brief, launch MainActivity with start, and wait on other threads
 * with waitFor.
 */
package com.cynotro.alfred.briefings

import android.Manifest
import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.navigation.NavController
import androidx.navigation.Navigation
import com.cynotro.alfred.MainActivity
import com.cynotro.alfred.R
import com.cynotro.alfred.data.Alfred
import com.cynotro.alfred.stubs.StubBriefing
import com.cynotro.alfred.stubs.StubServer
import com.cynotro.alfred.todo.TodoStore
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The stand-in server, the app paired with it through its settings, and a fresh WorkManager. */
abstract class PairedAppTest {
    protected val app: Application = RuntimeEnvironment.getApplication()
    protected val settings get() = Alfred.settings(app)
    protected lateinit var server: StubServer
    protected lateinit var controller: ActivityController<MainActivity>
    protected val activity get() = controller.get()
    protected val nav: NavController get() = Navigation.findNavController(activity, R.id.nav_host)

    @Before
    fun pairWithStandIn() {
        // Port 0 picks any free port; baseUrl is read back into settings below.
        server = StubServer(port = 0).start()
        TestWork.install(app)
        // Resets the app's singleton stores so each test begins with fresh instances.
        Alfred.resetForTest()
        BriefingStore.resetForTest()
        TodoStore.resetForTest()
        settings.unpair()
        settings.baseUrl = server.baseUrl
        settings.config = null
        // Together with the granted permission, lets the app post notifications without asking.
        settings.notificationsAsked = true
        settings.token = StubServer.OWNER_TOKEN
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Cleared so brief numbers briefings from 1.
        synchronized(server.state) { server.state.briefings.clear() }
    }

    @After
    fun stopServer() {
        // A screen left running could answer into the next test's screen.
        if (::controller.isInitialized) controller.pause().stop().destroy()
        server.stop()
    }

    /** Adds a briefing to the server, unread unless [read]. */
    protected fun brief(content: String, todoId: Int? = null, read: Boolean = false): StubBriefing =
        synchronized(server.state) {
            val s = server.state
            // The id is size + 1, so briefings count up in creation order; a read one is delivered
            // at its creation stamp.
            StubBriefing(s.briefings.size + 1, content, "alfred", "briefing", todoId, s.stamp()).also {
                if (read) it.deliveredAt = it.createdAt
                s.briefings += it
            }
        }

    protected fun start(intent: Intent = Intent(Intent.ACTION_MAIN)) {
        // setup takes the activity through create, start and resume; the idle then runs what that
        // posted to the main looper.
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        idle()
    }

    protected fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Times out after ten seconds with the given description.
     */
    protected fun waitFor(what: String, cond: () -> Boolean) = TestWork.waitFor(what, cond)
}
