/*
 * Runs the admin screens end to end. Each test starts a StubServer on a free port, points the
 * app's settings at it with the owner token, opens MainActivity and reaches the admin home through
 * Home's Admin button, then taps views and checks both the screen and the server's state. Answers
 * arrive on network threads, so waitFor() pumps the paused main looper until a condition holds or
 * ten seconds pass. Reads and edits of server state go through stub(), which holds server.state's
 * monitor. View lookups cover the activity window and every showing dialog, so dialog text and
 * snackbars are found like screen text.
 */
package com.cynotro.alfred.admin

import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.navigation.NavController
import androidx.navigation.Navigation
import com.cynotro.alfred.MainActivity
import com.cynotro.alfred.R
import com.cynotro.alfred.data.Alfred
import com.cynotro.alfred.databinding.FragmentAdminAddPersonBinding
import com.cynotro.alfred.databinding.FragmentAdminDevicesBinding
import com.cynotro.alfred.databinding.FragmentAdminHomeBinding
import com.cynotro.alfred.databinding.FragmentAdminStrangersBinding
import com.cynotro.alfred.databinding.FragmentAdminSwitchesBinding
import com.cynotro.alfred.databinding.FragmentHomeBinding
import com.cynotro.alfred.databinding.ItemAdminCallBinding
import com.cynotro.alfred.databinding.ItemAdminDeviceBinding
import com.cynotro.alfred.freshSnackbars
import com.cynotro.alfred.stubs.StubDevice
import com.cynotro.alfred.stubs.StubServer
import com.google.android.material.card.MaterialCardView
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.JsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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
import org.robolectric.shadows.ShadowDialog
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration

/** The admin area run from MainActivity against the stand-in server as its admin device. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h860dp")
class AdminTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * A getter, so every use calls Alfred.settings(app) again instead of keeping an instance
     * across resetForTest().
     */
    private val settings get() = Alfred.settings(app)
    private lateinit var server: StubServer
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    private val nav: NavController get() = Navigation.findNavController(activity, R.id.nav_host)
    /**
     * Null until the navigation graph has a current destination.
     */
    private val here get() = nav.currentDestination?.id

    /**
     * Each access binds afresh to whatever view now has that root id; use them only once has()
     * shows that screen, since a missing root cannot be bound.
     */
    private val adminHome get() = FragmentAdminHomeBinding.bind(activity.findViewById(R.id.admin_home_root))
    private val strangers get() = FragmentAdminStrangersBinding.bind(activity.findViewById(R.id.admin_strangers_root))
    private val addPerson get() = FragmentAdminAddPersonBinding.bind(activity.findViewById(R.id.admin_add_person_root))
    private val devices get() = FragmentAdminDevicesBinding.bind(activity.findViewById(R.id.admin_devices_root))
    private val switches get() = FragmentAdminSwitchesBinding.bind(activity.findViewById(R.id.admin_switches_root))

    @Before
    fun setUp() {
        // Port 0 lets the system pick a free port, which baseUrl then carries.
        server = StubServer(port = 0).start()
        // Alfred is reset first, so the settings written below belong to the fresh instance.
        Alfred.resetForTest()
        // unpair() clears what an earlier test left before the base URL and owner token are set.
        settings.unpair()
        settings.baseUrl = server.baseUrl
        settings.config = null
        settings.notificationsAsked = true
        settings.token = StubServer.OWNER_TOKEN
        freshSnackbars()
    }

    @After
    fun tearDown() {
        // A screen left running could answer into the next test's screen.
        if (::controller.isInitialized) controller.pause().stop().destroy()
        // The server stops only after the activity is torn down.
        server.stop()
    }

    /**
     * The block runs with server.state as receiver while its monitor is held, and its result is
     * returned.
     */
    private fun <T> stub(block: com.cynotro.alfred.stubs.StubState.() -> T): T = synchronized(server.state) { server.state.block() }

    /**
     * The JSON primitive's content, so booleans compare as "true" or "false"; null when the key is
     * absent.
     */
    private fun setting(key: String) = stub { settings[key]?.content }

    /**
     * Moves the paused looper clock 20 ms and runs whatever tasks fall due.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))

    /** Runs the main looper until [cond] holds (answers arrive from the network threads). */
    private fun waitFor(what: String, cond: () -> Boolean) {
        // Ten seconds of real time; check throws with "timed out waiting for" and the given name.
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            idle()
            Thread.sleep(20)
        }
    }

    /** Home's Admin button (shown once the server says this device is admin) opens the admin home. */
    private fun openAdmin() {
        controller = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup()
        val home = FragmentHomeBinding.bind(activity.findViewById(R.id.home_root))
        waitFor("the Admin button") { home.btnAdmin.isShown }
        home.btnAdmin.performClick()
        // The wait needs both the admin root shown and four cards in the adapter, so each test
        // begins after the card list has loaded.
        waitFor("the admin cards") { has(R.id.admin_home_root) && adminHome.adminCards.adapter?.itemCount == 4 }
    }

    /**
     * False when the view is absent or not shown.
     */
    private fun has(id: Int) = activity.findViewById<View>(id)?.isShown == true

    private fun roots(): List<View> =
        listOf(activity.window.decorView) + ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView }

    /**
     * Depth-first, skipping hidden subtrees; the first match is returned.
     */
    private fun find(view: View, match: (TextView) -> Boolean): TextView? {
        if (!view.isShown) return null
        if (view is TextView && match(view)) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), match)?.let { return it }
        return null
    }

    /**
     * An exact, case-sensitive match on the whole text.
     */
    private fun find(text: String): TextView? = roots().firstNotNullOfOrNull { r -> find(r) { it.text.toString() == text } }

    private fun shows(text: String) = find(text) != null

    /** Taps the clickable view that shows [text]. */
    private fun tap(text: String) {
        waitFor("\"$text\"") { shows(text) }
        var v: View = find(text)!!
        // Climbs to the nearest clickable ancestor; the cast fails if the top of the tree is
        // reached first.
        while (!v.isClickable) v = v.parent as View
        v.performClick()
        idle()
    }

    /** The list card that shows [text]. */
    private fun card(text: String): MaterialCardView {
        waitFor("row \"$text\"") { shows(text) }
        var v: View = find(text)!!
        // Climbs to the card so an item binding can be bound to it.
        while (v !is MaterialCardView) v = v.parent as View
        return v
    }

    /**
     * Snackbars are found by Material's text id in every root; the list is empty when none is
     * showing.
     */
    private fun snacks(): List<String> = roots().mapNotNull { r ->
        find(r) { it.id == com.google.android.material.R.id.snackbar_text }?.text?.toString()
    }

    /** Waits for the dialog titled [title] and presses its positive button. */
    private fun confirm(title: String) {
        waitFor("dialog \"$title\"") { shows(title) }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    private fun str(id: Int, vararg args: Any) = app.getString(id, *args)

    @Test
    fun adminHomeShowsStripBannersAndCards() {
        // With T3 unreachable the strip says so, and with guests off a banner appears.
        stub { t3 = false; settings["guests_enabled"] = JsonPrimitive(false) }
        openAdmin()
        // Three strip items, one of them read out as T3 unreachable, and exactly one banner.
        assertEquals(3, adminHome.adminStripItems.childCount)
        assertTrue(adminHome.adminStrip.contentDescription.contains("T3: Unreachable"))
        assertEquals(1, adminHome.adminBanners.childCount)
        assertTrue(shows("Guests can't use Alfred right now."))

        // The banner's action writes to the server; the test waits for the server first, then for
        // the banner to go.
        tap("Turn on")
        waitFor("guests on at the server") { setting("guests_enabled") == "true" }
        waitFor("the banner gone") { adminHome.adminBanners.childCount == 0 }

        tap("Devices")
        // Devices opens a native screen, and popBackStack returns to the admin home before the
        // next tap.
        assertEquals(R.id.adminDevicesFragment, here)
        nav.popBackStack()
        idle()
        tap("People")
        waitFor("the web screen") { has(R.id.admin_web_root) }
        assertEquals(R.id.adminWebFragment, here)
        val web = activity.findViewById<WebView>(R.id.admin_web)
        // A web section loads at the server's base URL plus "/#" and the card's path.
        assertEquals("${server.baseUrl}/#/admin/callers", shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun strangersPolicyNotifyAndNearMatchFix() {
        openAdmin()
        tap("Unknown callers")
        waitFor("three unknown calls") { has(R.id.admin_strangers_root) && strangers.strangersCalls.adapter?.itemCount == 3 }
        assertTrue(strangers.policyTakeMessageRadio.isChecked)

        // Choosing reject only opens a confirm dialog, so the server still says take_message until
        // it is accepted.
        strangers.policyReject.performClick()
        idle()
        assertEquals("take_message", setting("unknown_caller_policy"))
        confirm("Stop answering unknown numbers?")
        waitFor("reject at the server") { setting("unknown_caller_policy") == "reject" }
        waitFor("reject checked") { strangers.policyRejectRadio.isChecked }
        // Going back to take message needs no dialog and writes at once.
        strangers.policyTakeMessage.performClick()
        waitFor("take message again, unasked") { setting("unknown_caller_policy") == "take_message" }

        strangers.strangersNotify.performClick()
        waitFor("notify on at the server") { setting("notify_unknown_call") == "true" }

        // +14155550178 ends like Dana's number; she has one already, so the server asks first (409).
        tap("Add to Dana Whitfield")
        waitFor("the server's confirm") { shows("Add another number?") }
        // The 409 changed nothing: the person still has one number until the confirm is accepted.
        assertEquals(1, stub { callers.first { it.name == "Dana Whitfield" }.identities.size })
        confirm("Add another number?")
        waitFor("number added to Dana") {
            stub { callers.first { it.name == "Dana Whitfield" }.identities.any { it.externalId == "+14155550178" } }
        }
        // The matched call leaves the list once its number is added.
        waitFor("two unknown calls left") { strangers.strangersCalls.adapter?.itemCount == 2 }

        // The other call's action opens add-person prefilled from that call.
        ItemAdminCallBinding.bind(card("+12025550199")).callAction.performClick()
        waitFor("add person") { has(R.id.admin_add_person_root) }
        assertTrue(addPerson.addFromCallText.text.startsWith("+12025550199 called"))
    }

    @Test
    fun addPersonFromACallThenTheirWebPage() {
        openAdmin()
        tap("Unknown callers")
        ItemAdminCallBinding.bind(card("+12025550199")).callAction.performClick()
        // Three presets, with the take-a-message preset checked by default.
        waitFor("the presets") { has(R.id.admin_add_person_root) && addPerson.addPresets.childCount == 3 }
        val presets = addPerson.addPresets
        assertTrue(presets.findViewById<RadioButton>(presets.checkedRadioButtonId)!!.text.startsWith("Take a message"))

        addPerson.addSave.performClick()
        // Saving with no name puts the required-name error on the field.
        assertEquals(str(R.string.admin_add_name_required), addPerson.layoutAddName.error)
        addPerson.addName.setText("Pat Quinn")
        // Entering a name clears the error at once.
        assertNull(addPerson.layoutAddName.error)
        (0 until presets.childCount).map { presets.getChildAt(it) as RadioButton }.first { it.text.startsWith("Family") }.performClick()

        // The call went away at the server: 422 with its field errors.
        val call = stub { calls.first { it.from == "+12025550199" }.also { calls.remove(it) } }
        // With the call gone, saving gets a 422: the snackbar shows and the screen stays on
        // add-person.
        addPerson.addSave.performClick()
        waitFor("the 422 shown") { "Check the highlighted fields." in snacks() }
        assertEquals(R.id.adminAddPersonFragment, here)

        // Putting the call back lets the same save succeed, and the app moves to the new person's
        // web page.
        stub { calls += call }
        addPerson.addSave.performClick()
        waitFor("their web page") { has(R.id.admin_web_root) }
        val pat = stub { callers.single { it.name == "Pat Quinn" } }
        // The preset chosen by its radio is stored as "family", and the call's number becomes the
        // person's only number.
        assertEquals("family", pat.toolsPreset)
        assertEquals(listOf("+12025550199"), pat.identities.map { it.externalId })
        val web = activity.findViewById<WebView>(R.id.admin_web)
        // The person's page is /admin/people/ followed by the server's id for them.
        assertEquals("${server.baseUrl}/#/admin/people/${pat.id}", shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun devicesListRevokeAlreadyRevokedAndThisDevice() {
        // Adds a Laptop device to the server's list before the screen loads.
        val laptop = stub { StubDevice(4, "Laptop", "stub-laptop-token", false, 1, stamp(), stamp()).also { devices += it } }
        val tablet = stub { devices.first { it.label == "Kitchen tablet" } }
        val me = stub { devices.first { it.token == StubServer.OWNER_TOKEN } }
        openAdmin()
        tap("Devices")
        // Three active devices and one revoked one when the screen opens.
        waitFor("the devices") { has(R.id.admin_devices_root) && devices.devicesList.adapter?.itemCount == 3 }
        assertEquals(1, devices.devicesRevoked.adapter?.itemCount)
        // The revoked toggle's label carries the revoked count.
        assertEquals(str(R.string.admin_devices_revoked, 1), devices.devicesRevokedToggle.text.toString())

        ItemAdminDeviceBinding.bind(card("Laptop")).deviceRevoke.performClick()
        waitFor("the confirm") { shows("Revoke Laptop?") }
        // Nothing is revoked at the server until the confirm is accepted.
        assertNull(stub { laptop.revokedAt })
        confirm("Revoke Laptop?")
        // The laptop moves from the active list to the revoked list.
        waitFor("laptop revoked") { stub { laptop.revokedAt } != null && devices.devicesList.adapter?.itemCount == 2 }
        assertEquals(2, devices.devicesRevoked.adapter?.itemCount)

        // The tablet is revoked at the server behind the screen's back, so the screen's revoke
        // gets the already-revoked answer, shown as a snackbar.
        stub { tablet.revokedAt = stamp() }
        ItemAdminDeviceBinding.bind(card("Kitchen tablet")).deviceRevoke.performClick()
        confirm("Revoke Kitchen tablet?")
        waitFor("already revoked") { str(R.string.admin_device_already_revoked) in snacks() }

        // This device: no confirm, admin drops and Home returns.
        ItemAdminDeviceBinding.bind(card("Sam's phone")).deviceRevoke.performClick()
        // Revoking the owner token's device sends the app home with no dialog.
        waitFor("home") { here == R.id.homeFragment }
        assertTrue(stub { me.revokedAt } != null)
        // Admin visibility turns off along with the revoke.
        assertFalse(Alfred.admin(app).visibility.value.isAdmin)
    }

    @Test
    fun switchesToggleAndCacheTokensWithinLimits() {
        openAdmin()
        tap("Switches")
        waitFor("the switches") { has(R.id.admin_switches_root) && switches.switchesContent.isShown }
        // Each switch writes on the tap, and the snackbar names the switch that was turned off.
        switches.switchVoiceTools.performClick()
        waitFor("voice tools off") { setting("voice_tools_enabled") == "false" }
        waitFor("said so") { str(R.string.admin_switch_off_toast, str(R.string.admin_switch_voice_tools)) in snacks() }
        switches.switchGuests.performClick()
        waitFor("guests off") { setting("guests_enabled") == "false" }
        switches.switchCache.performClick()
        waitFor("cache alerts off") { setting("cache_alerts_enabled") == "false" }

        // 500 is below the 1,000 minimum; the expected error is built from the same string with
        // both limits grouped the same way, and Save is disabled.
        switches.cacheTokens.setText("500")
        assertEquals(
            str(R.string.admin_switch_cache_tokens_bad, "%,d".format(1000), "%,d".format(1_000_000)),
            switches.layoutCacheTokens.error,
        )
        assertFalse(switches.cacheTokensSave.isEnabled)
        // 250000 lies within the limits, so the error clears and Save works.
        switches.cacheTokens.setText("250000")
        assertNull(switches.layoutCacheTokens.error)
        switches.cacheTokensSave.performClick()
        waitFor("tokens saved") { setting("cache_alert_min_tokens") == "250000" }
    }

    /**
     * A main-frame GET with a gesture, so shouldOverrideUrlLoading can be called directly.
     */
    private fun mainFrame(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun webScreenHandsOverTheTokenAndLeavesOffAdmin() {
        openAdmin()
        tap("People")
        waitFor("the web screen") { has(R.id.admin_web_root) }
        val web = activity.findViewById<WebView>(R.id.admin_web)
        val shadow = shadowOf(web)
        val url = "${server.baseUrl}/#/admin/callers"
        assertEquals(url, shadow.lastLoadedUrl)

        shadow.webViewClient.onPageFinished(web, url)
        // On page finish the screen runs JavaScript carrying the token as a JSON string literal;
        // answering "stored" causes exactly one reload.
        assertTrue(shadow.lastEvaluatedJavascript.contains(JsonPrimitive(StubServer.OWNER_TOKEN).toString()))
        shadow.lastEvaluatedJavascriptCallback.onReceiveValue("\"stored\"")
        assertEquals(1, shadow.reloadInvocations)

        // An admin path on the server stays in the WebView; any other address returns true and
        // opens an activity with that address as its data.
        assertFalse(shadow.webViewClient.shouldOverrideUrlLoading(web, mainFrame("${server.baseUrl}/#/admin/people/2")))
        assertTrue(shadow.webViewClient.shouldOverrideUrlLoading(web, mainFrame("https://example.org/help")))
        assertEquals(Uri.parse("https://example.org/help"), shadowOf(app).nextStartedActivity.data)

        // A history update to a non-admin hash sends the app back to the admin home.
        shadow.webViewClient.doUpdateVisitedHistory(web, "${server.baseUrl}/#/todo", false)
        idle()
        assertEquals(R.id.adminHomeFragment, here)
    }

    @Test
    fun rateLimitHoldsWritesThenLosingAdminReturnsHome() {
        openAdmin()
        tap("Switches")
        waitFor("the switches") { has(R.id.admin_switches_root) && switches.switchesContent.isShown }

        // A server that answers every call with 429 and retry_after_s = 30.
        val busy = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // Every path gets the same 429 body.
        busy.createContext("/") { ex ->
            val body = """{"ok":false,"error":"rate_limited","detail":"Slow down.","retry_after_s":30}""".toByteArray()
            ex.responseHeaders.set("Content-Type", "application/json")
            ex.sendResponseHeaders(429, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        busy.start()
        // The app now talks to the busy server; finally restores the base URL even if the wait
        // times out.
        settings.baseUrl = "http://127.0.0.1:${busy.address.port}"
        try {
            switches.switchGuests.performClick()
            // The voice-tools switch was not touched, so its being disabled shows that all writes
            // are held, not just the one tapped.
            waitFor("writes held") { !switches.switchVoiceTools.isEnabled }
        } finally {
            busy.stop(0)
            settings.baseUrl = server.baseUrl
        }
        // The refused write left guests on at the server.
        assertEquals("true", setting("guests_enabled"))
        // Looper time, not real time: after 25 s the hold is still on; 6 s more passes the 30 s
        // retry_after_s and it lifts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25))
        assertFalse(switches.switchGuests.isEnabled)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertTrue(switches.switchGuests.isEnabled)

        // The server stops treating this device as admin, so the next write's failure sends the
        // app home with the message and leaves the setting unchanged.
        stub { devices.first { it.token == StubServer.OWNER_TOKEN }.admin = false }
        switches.switchCache.performClick()
        waitFor("home") { here == R.id.homeFragment }
        waitFor("the message") { "This device is no longer an admin." in snacks() }
        assertEquals("true", setting("cache_alerts_enabled"))
    }
}
