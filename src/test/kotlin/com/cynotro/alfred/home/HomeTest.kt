package com.cynotro.alfred.home

import android.Manifest
import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.navigation.NavController
import androidx.navigation.Navigation
import androidx.navigation.fragment.NavHostFragment
import com.cynotro.alfred.MainActivity
import com.cynotro.alfred.R
import com.cynotro.alfred.briefings.BriefingStore
import com.cynotro.alfred.briefings.BriefingsSheet
import com.cynotro.alfred.data.Alfred
import com.cynotro.alfred.data.PairLink
import com.cynotro.alfred.databinding.FragmentHomeBinding
import com.cynotro.alfred.net.Briefing
import com.cynotro.alfred.net.Todo
import com.cynotro.alfred.net.TodosResponse
import com.cynotro.alfred.settings.SettingsFragment
import com.cynotro.alfred.stubs.StubBriefing
import com.cynotro.alfred.stubs.StubServer
import com.cynotro.alfred.stubs.StubTodo
import com.cynotro.alfred.todo.TodoStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.time.Instant

/** The home screen and the app's start, run from MainActivity against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h860dp")
class HomeTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * This is read through Alfred.settings on every access rather than held, so it follows
     * whatever Alfred returns after resetForTest.
     */
    private val settings get() = Alfred.settings(app)
    private lateinit var server: StubServer
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    private val nav: NavController get() = Navigation.findNavController(activity, R.id.nav_host)
    /**
     * The binding is made again from the current view on each access, so it still works after a
     * navigation has rebuilt the home view.
     */
    private val home get() = FragmentHomeBinding.bind(activity.findViewById(R.id.home_root))

    @Before
    fun setUp() {
        // Port 0 lets the server take any free port, and server.baseUrl carries that port into
        // settings below.
        server = StubServer(port = 0).start()
        Alfred.resetForTest()
        BriefingStore.resetForTest()
        TodoStore.resetForTest()
        settings.unpair()
        settings.baseUrl = server.baseUrl
        // Config starts empty, and callTileDialsTheVoiceNumber waits for it to be filled by the
        // first fetch.
        settings.config = null
        settings.callImmediately = true
        // Keeps the notification prompt out of the started activities.
        settings.notificationsAsked = true
        // The server's threads use this state too, so the lists are cleared under its lock.
        synchronized(server.state) { server.state.todos.clear(); server.state.briefings.clear() }
    }

    @After
    fun tearDown() {
        // A screen left running could answer into the next test's screen.
        if (::controller.isInitialized) controller.pause().stop().destroy()
        // The server stops only after the activity is destroyed, while the activity still exists.
        server.stop()
    }

    /**
     * baseUrl already points at the server from setUp, so the token alone makes the app paired as
     * the owner device.
     */
    private fun pair() { settings.token = StubServer.OWNER_TOKEN }

    private fun start(intent: Intent = Intent(Intent.ACTION_MAIN)) {
        // setup() drives the activity through create, start and resume. The idle then runs the
        // work those steps posted to the main looper.
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        idle()
    }

    /**
     * This runs the main-looper tasks that are due now. It does not wait for answers still on
     * network threads.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [cond] holds (network answers arrive from OkHttp's threads). */
    private fun waitFor(what: String, cond: () -> Boolean) {
        // The wait gives up after 10 seconds. Each pass idles the looper, then sleeps 20 ms so
        // background threads can post their results.
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            idle()
            Thread.sleep(20)
        }
    }

    /** Home again after a navigation, with its view rebuilt. */
    private fun back() {
        // Popping the back stack returns to home. The assertion catches a navigation that left
        // more than one screen above home.
        nav.popBackStack()
        idle()
        assertEquals(R.id.homeFragment, nav.currentDestination?.id)
    }

    private fun resume() {
        // A full pause, stop, start and resume cycle. The tests that change server state use it to
        // have the screen ask the server again.
        controller.pause().stop().start().resume()
        idle()
    }

    private fun str(id: Int, vararg args: Any) = app.getString(id, *args)

    @Test
    fun mainActivityStartsOnTheHomeScreen() {
        // A plain launcher start with no token lands on home, showing the not-paired status and no
        // replies chip.
        start(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER))
        assertEquals(R.id.homeFragment, nav.currentDestination?.id)
        assertTrue(home.root.isShown)
        assertEquals(str(R.string.home_todo), home.labelTodo.text.toString())
        assertEquals(str(R.string.status_not_paired), home.statusText.text.toString())
        assertTrue(!home.repliesChip.isShown)
    }

    @Test
    fun todoLinkOpensTheTodoList() {
        start(Intent(Intent.ACTION_VIEW, Uri.parse("alfred://todo")))
        assertEquals(R.id.todoListFragment, nav.currentDestination?.id)
    }

    @Test
    fun tilesShowLiveBadgeCounts() {
        synchronized(server.state) {
            val s = server.state
            val now = s.stamp()
            fun todo(status: String = "open", snoozed: String? = null) {
                s.todos += StubTodo(s.todos.size + 1, null, "test", now).apply { title = "t"; this.status = status; snoozedUntil = snoozed }
            }
            todo()
            todo()
            todo(snoozed = Instant.now().plusSeconds(86_400).toString())
            todo(status = "done")
            // One briefing has no deliveredAt and one does, and the chip below expects one unread.
            s.briefings += StubBriefing(1, "unread", null, "briefing", null, now)
            s.briefings += StubBriefing(2, "read", null, "briefing", null, now).apply { deliveredAt = now }
        }
        pair()
        start()
        waitFor("todo badge") { home.todoBadge.text.toString() == app.resources.getQuantityString(R.plurals.home_todo_open, 2, 2) }
        assertEquals(app.getColor(R.color.alfred_on_surface), home.todoBadge.currentTextColor)
        // The single unread briefing shows as a count of 1 on the chip, in reply_accent.
        waitFor("inbox chip") { home.repliesChip.text.toString() == str(R.string.home_inbox_unread, 1) }
        assertTrue(home.repliesChip.isShown)
        assertEquals(app.getColor(R.color.reply_accent), home.repliesChip.currentTextColor)
    }

    @Test
    fun reviewAndWaitingRepliesShowWhileUnpaired() {
        TodoStore.get(app).seed(TodosResponse(todos = listOf(Todo(1, needsReview = true), Todo(2, status = "done", needsReview = true))))
        // A stored briefing shows the replies chip even while unpaired.
        BriefingStore.get(app).seed(listOf(Briefing(1)))
        start()
        val open = app.resources.getQuantityString(R.plurals.home_todo_open, 1, 1)
        val review = app.resources.getQuantityString(R.plurals.home_todo_review, 1, 1)
        assertEquals(str(R.string.home_todo_sub_review, open, review), home.todoBadge.text.toString())
        assertEquals(app.getColor(R.color.todo_badge), home.todoBadge.currentTextColor)
        assertTrue(home.repliesChip.isShown)
    }

    @Test
    fun statusFollowsServerHealth() {
        pair()
        start()
        waitFor("ok status") { dotColor() == app.getColor(R.color.dot_ok) }
        assertEquals(str(R.string.status_paired), home.statusText.text.toString())

        // With both flags off, the status lists the failed parts as "db, t3", in that order.
        synchronized(server.state) { server.state.db = false; server.state.t3 = false }
        resume()
        waitFor("degraded status") { dotColor() == app.getColor(R.color.dot_warn) }
        assertEquals(str(R.string.status_degraded_detail, "db, t3"), home.statusText.text.toString())

        // Once the server is stopped, the next check after resume cannot connect, and the dot
        // turns to dot_bad.
        server.stop()
        resume()
        waitFor("offline status") { dotColor() == app.getColor(R.color.dot_bad) }
        assertEquals(str(R.string.status_offline), home.statusText.text.toString())
    }

    /** The tint HomeFragment gave the status dot (GradientDrawable keeps it in its state's mTint). */
    private fun dotColor(): Int? {
        // A missing background or state gives null, so waitFor keeps polling instead of failing.
        val state = home.statusDot.background?.constantState ?: return null
        // runCatching turns a missing field or a refused access into null. Only a ColorStateList's
        // default colour is compared.
        val tint = runCatching { state.javaClass.getDeclaredField("mTint").apply { isAccessible = true }.get(state) }
        return (tint.getOrNull() as? ColorStateList)?.defaultColor
    }

    @Test
    fun unpairedBannerOffersPasteLinkEnterCodeAndDocs() {
        start()
        assertTrue(home.homeUnpaired.isShown)
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

        // Clipboard text that is not a pair link gives a toast and leaves home in place.
        clipboard.setPrimaryClip(ClipData.newPlainText("l", "not a link"))
        home.homePasteLink.performClick()
        assertEquals(str(R.string.settings_pair_link_bad), ShadowToast.getTextOfLatestToast())
        assertEquals(R.id.homeFragment, nav.currentDestination?.id)

        // The base is encoded so that its own colons and slashes stay inside the base query
        // parameter.
        val link = "alfred://pair?base=${Uri.encode(server.baseUrl)}&code=${server.pairCode}"
        clipboard.setPrimaryClip(ClipData.newPlainText("l", link))
        home.homePasteLink.performClick()
        // A valid link opens settings with the same arguments SettingsFragment.argsFor builds from
        // the parsed link.
        assertSettingsWith(SettingsFragment.argsFor(PairLink.parse(link)!!))
        back()

        home.homeEnterCode.performClick()
        assertSettingsWith(SettingsFragment.enterCodeArgs())
        back()

        home.homePairingDocs.performClick()
        // The docs button opens the docs URL with an outside ACTION_VIEW intent instead of
        // navigating.
        val docs = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, docs.action)
        assertEquals(str(R.string.settings_pairing_docs_url), docs.dataString)
    }

    private fun assertSettingsWith(expected: Bundle) {
        assertEquals(R.id.settingsFragment, nav.currentDestination?.id)
        // Missing arguments count as an empty bundle. Only the expected keys are compared, so
        // extra arguments pass.
        val args = nav.currentBackStackEntry?.arguments ?: Bundle()
        @Suppress("DEPRECATION")
        expected.keySet().forEach { assertEquals(it, expected.get(it), args.get(it)) }
    }

    @Test
    fun pairedRepliesChipOpensTheBriefingsSheet() {
        pair()
        start()
        // With a token set, the unpaired banner is gone from the start.
        assertTrue(!home.homeUnpaired.isShown)
        waitFor("inbox chip") { home.repliesChip.isShown }
        home.repliesChip.performClick()
        idle()
        // The sheet is a child of the nav host's fragment manager and is found there by its tag.
        val host = activity.supportFragmentManager.findFragmentById(R.id.nav_host) as NavHostFragment
        assertNotNull(host.childFragmentManager.findFragmentByTag(BriefingsSheet.TAG))
    }

    @Test
    fun tilesAndButtonsNavigate() {
        pair()
        start()
        // Each button is looked up again after back(), because the home view is rebuilt on each
        // return.
        listOf(
            R.id.btn_voice_note to R.id.voiceNoteFragment,
            R.id.btn_notes to R.id.notesFragment,
            R.id.btn_t3 to R.id.t3Fragment,
            R.id.btn_settings to R.id.settingsFragment,
        ).forEach { (view, destination) ->
            activity.findViewById<View>(view).performClick()
            assertEquals(destination, nav.currentDestination?.id)
            back()
        }

        // A tap on the todo tile opens the list; a swipe up opens a new todo that stays.
        touch(home.btnTodo, 150f, 150f)
        assertEquals(R.id.todoListFragment, nav.currentDestination?.id)
        back()
        touch(home.btnTodo, 150f, 10f)
        assertEquals(R.id.newTodoFragment, nav.currentDestination?.id)
        assertEquals(true, nav.currentBackStackEntry?.arguments?.getBoolean("stay"))
        back()

        // The stand-in's owner device is an admin.
        waitFor("admin button") { home.btnAdmin.isShown }
        // The admin button appears only after the server has answered, which is why it is waited
        // for.
        home.btnAdmin.performClick()
        assertEquals(R.id.adminHomeFragment, nav.currentDestination?.id)
    }

    /** A finger down at y=150 and up at [upY]: a tap when they match, a swipe up otherwise. */
    private fun touch(v: View, downY: Float, upY: Float) {
        // All events share one time, which gives them zero duration, and a fixed x of 40.
        val t = SystemClock.uptimeMillis()
        // Each event is dispatched straight to the view and recycled once dispatched.
        fun ev(action: Int, y: Float) = MotionEvent.obtain(t, t, action, 40f, y, 0).also { v.dispatchTouchEvent(it); it.recycle() }
        ev(MotionEvent.ACTION_DOWN, downY)
        // A move is sent only for a swipe. A tap goes straight from down to up.
        if (upY != downY) ev(MotionEvent.ACTION_MOVE, upY)
        ev(MotionEvent.ACTION_UP, upY)
        idle()
    }

    @Test
    fun callTileDialsTheVoiceNumber() {
        // The server starts with no voice number, so the first tap can only toast.
        synchronized(server.state) { server.state.voiceNumber = null }
        pair()
        start()
        // The first fetch lands before the number changes, so the one after the resume is the last answer.
        waitFor("the first config") { settings.config != null }
        home.btnCall.performClick()
        assertEquals(str(R.string.call_no_number), ShadowToast.getTextOfLatestToast())

        synchronized(server.state) { server.state.voiceNumber = "+15550100" }
        // The test waits on settings.phoneNumber, so the new number has been stored before the
        // next tap.
        Alfred.resetForTest()
        resume()
        waitFor("voice number") { settings.phoneNumber == "+15550100" }

        // Call immediately, permission granted: the call is placed.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        home.btnCall.performClick()
        shadowOf(activity).nextStartedActivity.let {
            assertEquals(Intent.ACTION_CALL, it.action)
            // The plus sign is percent-encoded as %2B in the tel: URI.
            assertEquals("tel:%2B15550100", it.dataString)
        }

        // Call immediately off: the dialer opens.
        settings.callImmediately = false
        home.btnCall.performClick()
        // With callImmediately off, the dial intent is used. It does not need CALL_PHONE.
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).nextStartedActivity.action)

        // Call immediately on, permission refused: a toast, then the dialer.
        settings.callImmediately = true
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE)
        home.btnCall.performClick()
        // With the permission denied, a tap asks for CALL_PHONE. The test answers that request
        // with a denial under its own request code, then expects the toast and a dial intent.
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(Manifest.permission.CALL_PHONE, asked.requestedPermissions.single())
        @Suppress("DEPRECATION")
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        idle()
        assertEquals(str(R.string.call_permission_denied), ShadowToast.getTextOfLatestToast())
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).nextStartedActivity.action)
    }
}
