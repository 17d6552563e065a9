/*
 * Opens MainActivity on the settings screen and exercises pairing, manual setup, connection
 * checks, unpairing, the outbox's failed writes, and update checks and installs. Each test gets a
 * StubServer started on a free port. setUp points the app's settings at that server with the owner
 * token, so a test that needs an unpaired app calls unpair itself. Results arrive on other
 * threads, so asynchronous outcomes are awaited by until, which keeps draining the paused main
 * looper. settle runs suspend outbox work on the app's scope, so the main thread is not blocked.
 * Server-side state is read and changed under synchronized(server.state).
 */
package com.cynotro.alfred.settings

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.navigation.fragment.NavHostFragment
import org.robolectric.RuntimeEnvironment
import com.cynotro.alfred.MainActivity
import com.cynotro.alfred.R
import com.cynotro.alfred.data.Alfred
import com.cynotro.alfred.data.AlfredSettings
import com.cynotro.alfred.data.Outbox
import com.cynotro.alfred.data.OutboxState
import com.cynotro.alfred.stubs.StubServer
import kotlinx.coroutines.launch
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** The settings screen's jobs, run from MainActivity against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class SettingsFragmentTest {

    /**
     * Both are recreated by setUp for every test; the server is stopped again in tearDown.
     */
    private lateinit var server: StubServer
    private lateinit var settings: AlfredSettings
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Port 0 lets the server take any free port; baseUrl then carries the chosen one.
        server = StubServer(port = 0).start()
        // Settings live in the test's application, so every test starts paired with this server
        // unless it unpairs.
        settings = Alfred.settings(app)
        settings.baseUrl = server.baseUrl
        settings.token = StubServer.OWNER_TOKEN
    }

    @After
    fun tearDown() = server.stop()

    // ── helpers ──

    /** Start MainActivity with [intent] (or the launcher intent) and return the settings fragment it shows. */
    private fun open(intent: Intent? = null): SettingsFragment {
        // setup() takes the activity through create, start and resume. With an explicit intent,
        // the app's own handling of it chooses the screen; without one, the test navigates to
        // settings itself.
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent ?: Intent(app, MainActivity::class.java)).setup().get()
        val host = activity.supportFragmentManager.findFragmentById(R.id.nav_host) as NavHostFragment
        if (intent == null) host.navController.navigate(R.id.settingsFragment)
        idle()
        // The screen the NavHostFragment currently shows; the cast fails if the intent led
        // somewhere other than settings.
        return host.childFragmentManager.primaryNavigationFragment as SettingsFragment
    }

    /**
     * Runs every task queued on the paused main looper; posted work only runs when this is called.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Run the main looper until [done] holds; network replies arrive from other threads. */
    private fun until(done: () -> Boolean) {
        // 10 s budget. Each pass drains the looper, checks done, then sleeps 10 ms so other
        // threads can progress. check throws "timed out" if done never holds.
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    /** Run [block] on the app's main scope (blocking the main thread could starve the app's own coroutines). */
    private fun settle(block: suspend () -> Unit) {
        // done flips only after block returns, so until returns only once the whole outbox change
        // has finished.
        var done = false
        Alfred.appScope.launch { block(); done = true }
        until { done }
    }

    /**
     * The pairing flow replaces dialogs as it goes, so each call fetches the newest one rather
     * than keeping a reference.
     */
    private fun dialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog
    private fun Dialog.message() = findViewById<TextView>(android.R.id.message)!!.text.toString()
    /**
     * Drains the looper after the click, so the next dialog or message is in place before it is
     * read.
     */
    private fun AlertDialog.press(which: Int) {
        getButton(which).performClick()
        idle()
    }

    /**
     * _binding is null once the fragment's view is gone, and then this throws.
     */
    private fun SettingsFragment.b() = _binding!!

    // ── jobs ──

    @Test
    fun pairByCode_wrongCodeShowsServerMessage_thenRightCodePairs() {
        settings.unpair()
        val f = open()
        // Picks whichever of two codes differs from the server's current one, so the first attempt
        // is always wrong.
        val wrong = if (server.pairCode == "22222222") "33333333" else "22222222"

        for (code in listOf(wrong, server.pairCode)) {
            f.b().btnEnterPairCode.performClick()
            idle()
            dialog().findViewById<EditText>(R.id.input_pair_code)!!.setText(code)
            dialog().press(AlertDialog.BUTTON_POSITIVE)
            assertTrue(dialog().message().contains(app.getString(R.string.pair_confirm_token_from_code)))
            dialog().press(AlertDialog.BUTTON_POSITIVE)
            if (code == wrong) {
                // The dialog shows pair_code_claiming until the server answers, then its message
                // is replaced.
                until { f.pairDialog!!.message() != app.getString(R.string.pair_code_claiming) }
                assertEquals("That code is wrong, expired or already used.", f.pairDialog!!.message())
                assertEquals(1, synchronized(server.state) { server.state.pairMisses })
                assertFalse(settings.isPaired)
                // Dismissed so the next pass of the loop opens a fresh entry dialog.
                f.pairDialog!!.dismiss()
            }
        }
        until { settings.isPaired }
        // The last device is the one the right code just created, and its token is the one that
        // must be saved.
        val device = synchronized(server.state) { server.state.devices.last() }
        assertEquals(device.token, settings.token)
        assertEquals(server.baseUrl, settings.baseUrl)
    }

    @Test
    fun pairByLink_claimsAtTheLinkedServerAndSwitchesToIt() {
        settings.unpair()
        settings.baseUrl = AlfredSettings.DEFAULT_BASE_URL
        val link = Uri.parse("alfred://pair?base=${server.baseUrl}&code=${server.pairCode}")
        open(Intent(Intent.ACTION_VIEW, link, app, MainActivity::class.java))

        // The app is unpaired, so the confirmation ends with the warning for a new pairing.
        assertTrue(dialog().message().endsWith(app.getString(R.string.pair_confirm_warning_new)))
        dialog().press(AlertDialog.BUTTON_POSITIVE)

        until { settings.isPaired }
        assertEquals(server.baseUrl, settings.baseUrl)
        assertEquals(synchronized(server.state) { server.state.devices.last().token }, settings.token)
    }

    @Test
    fun saveByHand_storesUrlAndToken_refusesHttpToAnotherHost() {
        settings.unpair()
        settings.baseUrl = AlfredSettings.DEFAULT_BASE_URL
        val f = open()

        f.b().inputBaseUrl.setText(server.baseUrl)
        f.b().inputToken.setText(StubServer.OWNER_TOKEN)
        f.b().btnSave.performClick()
        assertEquals(server.baseUrl, settings.baseUrl)
        assertEquals(StubServer.OWNER_TOKEN, settings.token)
        assertNull(f.b().layoutBaseUrl.error)

        f.b().inputBaseUrl.setText("http://example.com")
        f.b().btnSave.performClick()
        assertEquals(app.getString(R.string.settings_error_bad_base_url), f.b().layoutBaseUrl.error.toString())
        assertEquals(server.baseUrl, settings.baseUrl)
    }

    @Test
    fun testConnection_reportsHealthAndToken() {
        val f = open()
        f.b().btnTestConnection.performClick()
        until { f.b().testResult.text.contains("token") }
        val lines = f.b().testResult.text.lines()
        assertEquals("/todo/healthz  OK", lines[0])
        assertEquals("/actions/healthz  OK", lines[1])
        assertTrue(lines[2], lines[2].endsWith("todos") && lines[2].contains("OK"))

        settings.token = "not-a-token"
        synchronized(server.state) { server.state.db = false }
        f.b().btnTestConnection.performClick()
        // Also waiting for "OK —" to vanish keeps the previous run's token line from satisfying
        // the wait.
        until { f.b().testResult.text.contains("token") && !f.b().testResult.text.contains("OK —") }
        assertEquals("/todo/healthz  DEGRADED db", f.b().testResult.text.lines()[0])
        assertTrue(f.b().testResult.text.contains("REJECTED (401)"))
    }

    @Test
    fun unpair_forgetsTokenAndAdminRights() {
        settings.adminCapable = true
        val f = open()
        f.b().btnUnpair.performClick()
        idle()
        assertFalse(settings.isPaired)
        assertFalse(settings.adminCapable)
        assertEquals(server.baseUrl, settings.baseUrl)
        assertTrue(f.b().tokenHelp.text.startsWith(app.getString(R.string.settings_token_help)))
    }

    @Test
    fun failedWrite_retrySendsIt_discardDropsIt() {
        val outbox = Alfred.outbox(app)
        settle {
            // Cleared first, so this is the only entry in the outbox.
            outbox.clear()
            outbox.enqueue(Outbox.quickNote("q-retry", null, "retry me").copy(state = OutboxState.FAILED))
        }
        val f = open()
        until { f.b().btnSyncDiscard.visibility == View.VISIBLE }
        assertTrue(f.b().syncLine.text.contains(app.getString(R.string.outbox_failed_one)))

        f.b().btnSyncRetry.performClick()
        until { outbox.entries.value.isEmpty() }
        assertTrue(synchronized(server.state) { server.state.quickNotes.any { it.body == "retry me" } })

        // Enqueued while the screen is already open, so the buttons must react to the outbox
        // changing.
        settle { outbox.enqueue(Outbox.quickNote("q-drop", null, "drop me").copy(state = OutboxState.FAILED)) }
        until { f.b().btnSyncDiscard.visibility == View.VISIBLE }
        f.b().btnSyncDiscard.performClick()
        until { outbox.entries.value.isEmpty() && f.b().btnSyncDiscard.visibility == View.GONE }
        assertFalse(synchronized(server.state) { server.state.quickNotes.any { it.body == "drop me" } })
    }

    @Test
    fun updateCheck_sameVersionIsUpToDate_newerIsAvailable() {
        val f = open()
        f.b().btnCheckUpdates.performClick()
        until { f.b().updateLine.text.toString() != app.getString(R.string.settings_updates_checking) }
        assertEquals(app.getString(R.string.settings_updates_uptodate, "1.17.0"), f.b().updateLine.text.toString())
        assertEquals(View.GONE, f.b().btnInstallUpdate.visibility)

        synchronized(server.state) { server.state.manifest["version_name"] = JsonPrimitive("1.18.0"); server.state.manifest["version_code"] = JsonPrimitive(23) }
        f.b().btnCheckUpdates.performClick()
        until { f.b().updateLine.text.toString() != app.getString(R.string.settings_updates_checking) }
        assertEquals(app.getString(R.string.settings_updates_available, "1.18.0"), f.b().updateLine.text.toString())
        assertEquals(View.VISIBLE, f.b().btnInstallUpdate.visibility)
    }

    @Test
    fun installFromNotification_downloadsTheApkAndStartsTheInstaller() {
        // The package manager reports that this app may request package installs.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        synchronized(server.state) { server.state.manifest["version_code"] = JsonPrimitive(23) }
        val intent = Intent(MainActivity.ACTION_INSTALL_UPDATE, null, app, MainActivity::class.java)
            .putExtra(MainActivity.EXTRA_UPDATE_VERSION_CODE, 23)
        val f = open(intent)

        until { !f.downloading && f.b().updateLine.text.toString() == app.getString(R.string.settings_updates_installing) }
        val started = shadowOf(f.requireActivity()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("application/vnd.android.package-archive", started.type)
        assertEquals("com.cynotro.alfred.fileprovider", started.data!!.authority)
        assertTrue(started.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The manifest's apk value is a JSON string whose toString keeps its quotes, hence
        // trim('"').
        val apk = synchronized(server.state) { File(server.state.downloadsDir, server.state.manifest["apk"]!!.toString().trim('"')) }
        assertTrue(File(app.cacheDir, "updates/alfred-23.apk").readBytes().contentEquals(apk.readBytes()))
    }

    // ── error paths ──

    @Test
    fun install_missingApkFailsAndCanBeRetried() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        synchronized(server.state) {
            server.state.manifest["version_code"] = JsonPrimitive(23)
            server.state.manifest["apk"] = JsonPrimitive("missing.apk")
        }
        val f = open()
        f.b().btnCheckUpdates.performClick()
        until { f.b().btnInstallUpdate.visibility == View.VISIBLE }
        f.b().btnInstallUpdate.performClick()
        until { !f.downloading }
        assertEquals(app.getString(R.string.settings_updates_download_failed, "HTTP 404"), f.b().updateLine.text.toString())
        assertTrue(f.b().btnInstallUpdate.isEnabled)
        assertFalse(File(app.cacheDir, "updates/alfred-23.apk").exists())
    }

    @Test
    fun updateCheck_insaneManifestFails_andNotPairedIsUnknown() {
        synchronized(server.state) { server.state.manifest["apk"] = JsonPrimitive("../evil.apk"); server.state.manifest["version_code"] = JsonPrimitive(23) }
        val f = open()
        f.b().btnCheckUpdates.performClick()
        until { f.b().updateLine.text.toString() != app.getString(R.string.settings_updates_checking) }
        assertEquals(View.GONE, f.b().btnInstallUpdate.visibility)
        // The failure text is formatted with an empty reason and trimmed, so only its fixed prefix
        // is compared.
        assertTrue(f.b().updateLine.text.startsWith(app.getString(R.string.settings_updates_failed, "").trim()))

        settings.unpair()
        f.b().btnCheckUpdates.performClick()
        until { f.b().updateLine.text.toString() != app.getString(R.string.settings_updates_checking) }
        assertEquals(app.getString(R.string.settings_updates_unknown), f.b().updateLine.text.toString())
    }
}
