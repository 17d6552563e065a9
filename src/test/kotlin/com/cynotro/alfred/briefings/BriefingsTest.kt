/*
 * Checks the briefings features of the paired app against StubServer: the sheet opened from the
 * replies chip, its acks and mark-all with rollback when the server refuses, opening a reply on
 * its to-do or T3 link, the WorkManager poll with its notifications, and the push service. Each
 * test seeds server briefings with brief and then either clicks views or runs unique work by name
 * through TestWork.run. It then waits for the server state or the BriefingStore state to change.
 * Server state is only touched inside synchronized(server.state), because the server answers on
 * its own threads. Stamping device.revokedAt is how a test makes the server refuse the next
 * request.
 */
package com.cynotro.alfred.briefings

import android.app.Notification
import android.app.NotificationManager
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.navigation.fragment.NavHostFragment
import androidx.work.WorkInfo
import com.cynotro.alfred.MainActivity
import com.cynotro.alfred.R
import com.cynotro.alfred.data.Alfred
import com.cynotro.alfred.databinding.ItemBriefingBinding
import com.cynotro.alfred.databinding.SheetBriefingsBinding
import com.cynotro.alfred.net.AlfredApi
import com.cynotro.alfred.net.ApiResult
import com.cynotro.alfred.notify.Notifier
import com.cynotro.alfred.push.AlfredMessagingService
import com.cynotro.alfred.push.Push
import com.cynotro.alfred.stubs.StubServer
import com.cynotro.alfred.stubs.StubTodo
import com.google.firebase.messaging.RemoteMessage
import java.time.Instant
import java.time.ZoneOffset
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The briefings sheet, the background poll with its notifications, and push. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h860dp")
class BriefingsTest : PairedAppTest() {
    /**
     * The notification shade; its activeNotifications show what a poll posted.
     */
    private val shade get() = app.getSystemService(NotificationManager::class.java)
    /**
     * The server's record for the owner token, read under the state lock; the !! fails the test at
     * once if pairing created no device.
     */
    private val device get() = synchronized(server.state) { server.state.device(StubServer.OWNER_TOKEN)!! }

    /**
     * Looks for the sheet among the nav host's child fragments first, then in the activity's own
     * manager, so it is found whichever manager showed it.
     */
    private fun sheet(): BriefingsSheet {
        val host = activity.supportFragmentManager.findFragmentById(R.id.nav_host) as NavHostFragment
        return (host.childFragmentManager.findFragmentByTag(BriefingsSheet.TAG)
            ?: activity.supportFragmentManager.findFragmentByTag(BriefingsSheet.TAG)) as BriefingsSheet
    }

    /**
     * Idling the main looper lets the sheet's view exist before it is bound.
     */
    private fun openSheet(): SheetBriefingsBinding {
        activity.findViewById<View>(R.id.replies_chip).performClick()
        idle()
        return SheetBriefingsBinding.bind(sheet().requireView())
    }

    /**
     * Only children currently attached to briefingsList are bound, so a row not laid out is not in
     * the list.
     */
    private fun SheetBriefingsBinding.rows() =
        (0 until briefingsList.childCount).map { ItemBriefingBinding.bind(briefingsList.getChildAt(it)) }

    /**
     * Throws NoSuchElementException when no row shows exactly this text.
     */
    private fun SheetBriefingsBinding.row(text: String) = rows().first { it.briefingContent.text.toString() == text }

    /**
     * A missing EXTRA_TEXT gives the string "null", which fails the equality checks below.
     */
    private fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    /**
     * Creates the service through Robolectric so onNewToken and onMessageReceived can be called on
     * it directly.
     */
    private fun service() = Robolectric.buildService(AlfredMessagingService::class.java).create().get()

    @Test
    fun repliesChipListsRepliesMarksOneReadAndRollsBackARefusedMarkAll() {
        // One read and two unread briefings; the second is kept to check its deliveredAt at the
        // server.
        brief("Old news", read = true)
        brief("First")
        val second = brief("Second")
        start()
        // Home's refresh and then the sheet's land before the ack, so neither can answer over it.
        val store = BriefingStore.get(app)
        // Records the stamp of Home's refresh so the next wait can tell the sheet's own refresh
        // apart from it.
        waitFor("Home's refresh") { store.state.value.syncedAt != null }
        val synced = store.state.value.syncedAt
        val sheet = openSheet()
        waitFor("the replies") { store.state.value.syncedAt != synced && sheet.rows().size == 3 }
        // Newest first: ids and stamps grow with each brief, so Second, First, then the read Old
        // news.
        assertEquals(listOf("Second", "First", "Old news"), sheet.rows().map { it.briefingContent.text.toString() })
        // Two unread, First and Second; Old news was seeded with deliveredAt already set.
        assertEquals(app.resources.getQuantityString(R.plurals.briefings_unread, 2, 2), sheet.briefingsUnread.text.toString())

        sheet.row("Second").briefingAck.performClick()
        waitFor("the ack at the server") { synchronized(server.state) { second.deliveredAt != null } }

        // The server refuses the sweep (the device is revoked): the row flips back to unread.
        synchronized(server.state) { device.revokedAt = server.state.stamp() }
        sheet.briefingsMarkAll.performClick()
        // Mark-all is applied at once: the count is zero before the server answers.
        assertEquals(0, store.state.value.unreadCount)
        // The refused sweep restores only First, because Second was already acked at the server;
        // so the count settles at 1, not 2.
        waitFor("the rollback") { store.state.value.unreadCount == 1 }
        idle()
        // The restored row offers mark-read again and mark-all shows again.
        assertEquals(app.getString(R.string.briefing_mark_read), sheet.row("First").briefingAck.text.toString())
        assertTrue(sheet.briefingsMarkAll.isShown)
    }

    @Test
    fun aRefusedAckRollsBackItsRowAndKeepsARefreshThatLandedMeanwhile() = runBlocking {
        brief("First")
        lateinit var store: BriefingStore
        // While the ack is on its way, a refresh brings a new reply; then the server refuses the ack.
        val client = AlfredApi.defaultClient().newBuilder().addInterceptor { chain ->
            if (chain.request().url.encodedPath.endsWith("/ack")) {
                brief("Second")
                // The interceptor is not suspending, so the refresh runs in a nested runBlocking,
                // before the ack itself reaches the server.
                runBlocking { store.refresh() }
                // Revoked after the refresh, so the refresh succeeds and only the ack is refused.
                synchronized(server.state) { device.revokedAt = server.state.stamp() }
            }
            chain.proceed(chain.request())
        }.build()
        // Built by hand rather than through BriefingStore.get so it uses this client; store is
        // lateinit because the interceptor captures it before it exists.
        store = BriefingStore(AlfredApi({ settings.baseUrl }, { settings.token }, client), Alfred.cache(app), settings)
        store.refresh()
        // Id 1 is First, since the server's briefings are cleared before each test and brief
        // numbers from size + 1.
        assertTrue(store.ack(1) is BriefingOutcome.Failed)
        // The rollback restores First as unread yet keeps Second from the refresh that landed
        // during the ack, so two are unread.
        assertEquals(listOf("Second", "First"), store.state.value.briefings.map { it.content })
        assertEquals(2, store.state.value.unreadCount)
    }

    @Test
    fun sinceStampsWithAnOffsetReachTheServerWhole() = runBlocking {
        val api = Alfred.api(app)
        // The mark is taken before the to-do change, the note and the briefing, so all three fall
        // after it.
        val mark = synchronized(server.state) { server.state.stamp() }
        val todo = synchronized(server.state) { server.state.todos.first().also { it.updatedAt = server.state.stamp() } }
        val note = (api.postNote("Call the plumber") as ApiResult.Ok).value
        brief("Fresh")
        // The same instant as the mark, written with a positive offset.
        val since = Instant.parse(mark).atOffset(ZoneOffset.ofHours(14)).toString()
        assertEquals(listOf(todo.id), (api.todos(updatedSince = since) as ApiResult.Ok).value.todos.map { it.id })
        assertEquals(listOf(note.inboxId), (api.notes(since = since) as ApiResult.Ok).value.notes.map { it.id })
        assertEquals(listOf("Fresh"), (api.briefings(since = since) as ApiResult.Ok).value.briefings.map { it.content })
    }

    @Test
    fun openingAReplyGoesToItsTodoOrItsT3Link() {
        val todo = synchronized(server.state) {
            StubTodo(server.state.todos.size + 1, null, "test", server.state.stamp()).also { server.state.todos += it }
        }
        val reply = brief("Filed it", todoId = todo.id)
        start()
        // The T3 address must be known before the linked reply is opened later in this test.
        waitFor("the T3 address") { settings.t3Url.isNotBlank() }
        val sheet = openSheet()
        waitFor("the reply") { sheet.rows().size == 1 }
        sheet.row("Filed it").briefingOpen.performClick()
        idle()
        assertEquals(R.id.todoListFragment, nav.currentDestination?.id)
        waitFor("the ack") { synchronized(server.state) { reply.deliveredAt != null } }

        // Added before Home returns, so Home's refresh on its return already has it.
        synchronized(server.state) { brief("See the board", read = true).url = "/board" }
        nav.popBackStack()
        idle()
        val again = openSheet()
        // Home's return refreshes the store, so the reopened sheet lists both replies.
        waitFor("the linked reply") { again.rows().size == 2 }
        again.row("See the board").briefingOpen.performClick()
        idle()
        assertEquals(R.id.t3Fragment, nav.currentDestination?.id)
        assertEquals("${settings.t3Url}/board", shadowOf(activity.findViewById<WebView>(R.id.t3_web)).lastLoadedUrl)
    }

    @Test
    fun reviewRowOpensTheTodoList() {
        start()
        // The seed's text-only to-do waits for review: Home counts it beside the open ones.
        val review = app.getString(R.string.home_todo_sub_review, app.resources.getQuantityString(R.plurals.home_todo_open, 3, 3),
            app.resources.getQuantityString(R.plurals.home_todo_review, 1, 1))
        waitFor("the review count") { activity.findViewById<TextView>(R.id.todo_badge).text.toString() == review }
        val sheet = openSheet()
        // The sheet shows briefingsReviewRow once the store counts a waiting to-do.
        assertTrue(sheet.briefingsReviewRow.isShown)
        assertEquals(app.resources.getQuantityString(R.plurals.briefings_review, 1, 1), sheet.briefingsReviewText.text.toString())
        sheet.briefingsReviewRow.performClick()
        idle()
        assertEquals(R.id.todoListFragment, nav.currentDestination?.id)
    }

    @Test
    fun backgroundPollAlertsEachNewReplyOnceAndSummarisesABurst() {
        start()
        // Starting the activity enqueues the periodic poll exactly once.
        assertEquals(listOf(WorkInfo.State.ENQUEUED), TestWork.states("alfred-briefing-poll"))
        val one = brief("One")
        val two = brief("Two")
        TestWork.run("alfred-briefing-poll")
        // One notification per new reply, its id derived from the reply id by
        // Notifier.notificationId.
        assertEquals(setOf(one.id, two.id).map(Notifier::notificationId).toSet(), shade.activeNotifications.map { it.id }.toSet())

        shade.cancelAll()
        // Running the poll again after the shade is cleared posts nothing, so a reply is alerted
        // only once.
        TestWork.run("alfred-briefing-poll")
        assertEquals(0, shade.activeNotifications.size)

        // Six new replies in one poll collapse into a single summary notification that counts
        // them.
        repeat(6) { brief("Burst $it") }
        TestWork.run("alfred-briefing-poll")
        val summary = shade.activeNotifications.single()
        assertEquals(Notifier.SUMMARY_NOTIFICATION_ID, summary.id)
        assertEquals(app.resources.getQuantityString(R.plurals.notif_summary, 6, 6), summary.notification.text())
    }

    @Test
    fun tappingAnAlertOpensTheAppOnThatReply() {
        brief("Tap me")
        start()
        TestWork.run("alfred-briefing-poll")
        // The saved intent behind the notification's contentIntent is what a tap would start.
        val tap = shadowOf(shade.activeNotifications.single().notification.contentIntent).savedIntent
        // Replacing controller makes the teardown destroy this activity; the sheet is expected
        // open without a chip click.
        controller = Robolectric.buildActivity(MainActivity::class.java, tap).setup()
        val sheet = SheetBriefingsBinding.bind(sheet().requireView())
        waitFor("the reply in the sheet") { sheet.rows().any { it.briefingContent.text.toString() == "Tap me" } }
    }

    @Test
    fun pollRelabelsARepliesReadElsewhereAndRetriesWhenOffline() {
        val reply = brief("Seen on the laptop")
        val store = BriefingStore.get(app)
        // pollNow enqueues the one-off poll under its own unique name.
        Push.pollNow(app)
        TestWork.run("alfred-briefing-now")
        assertEquals(1, store.state.value.unreadCount)

        // Delivered at the server without this phone acking, so the next poll marks it as read
        // elsewhere.
        synchronized(server.state) { reply.deliveredAt = server.state.stamp() }
        Push.pollNow(app)
        TestWork.run("alfred-briefing-now")
        assertEquals("elsewhere", store.state.value.briefings.single().deliveredVia)

        // Port 1 on loopback refuses the connection, so the worker asks for a retry and the work
        // is enqueued again with one attempt counted.
        settings.baseUrl = "http://127.0.0.1:1"
        Push.pollNow(app)
        TestWork.run("alfred-briefing-now")
        val retried = TestWork.manager.getWorkInfosForUniqueWork("alfred-briefing-now").get()
            .single { it.state == WorkInfo.State.ENQUEUED }
        assertEquals(1, retried.runAttemptCount)
    }

    @Test
    fun newFcmTokenIsRegisteredAtTheServer() {
        // A new token only enqueues the register work; running it sends the token to the server.
        service().onNewToken("fcm-token-1")
        TestWork.run("alfred-push-register")
        assertEquals("fcm-token-1", synchronized(server.state) { device.pushToken })
    }

    @Test
    fun briefingPushWakesThePollAtOnce() {
        brief("Pushed")
        val service = service()
        // A push of any other type enqueues no briefing poll.
        service.onMessageReceived(RemoteMessage.Builder("alfred").setData(mapOf("type" to "todo")).build())
        assertEquals(emptyList<WorkInfo.State>(), TestWork.states("alfred-briefing-now"))
        // Only a briefing push enqueues the immediate poll, whose run posts the reply's
        // notification.
        service.onMessageReceived(RemoteMessage.Builder("alfred").setData(mapOf("type" to "briefing")).build())
        TestWork.run("alfred-briefing-now")
        assertEquals("Pushed", shade.activeNotifications.single().notification.text())
    }

    @Test
    fun unpairInSettingsUnregistersThePushToken() {
        // Preset on the server so the unpair has a token to clear there as well as in settings.
        synchronized(server.state) { device.pushToken = "fcm-token-1" }
        start()
        nav.navigate(R.id.settingsFragment)
        idle()
        activity.findViewById<View>(R.id.btn_unpair).performClick()
        waitFor("the unregister") { synchronized(server.state) { device.pushToken == null } }
        assertFalse(settings.isPaired)
    }
}
