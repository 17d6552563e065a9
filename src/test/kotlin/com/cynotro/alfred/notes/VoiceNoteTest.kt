package com.cynotro.alfred.notes

import android.Manifest
import android.content.ComponentName
import android.content.IntentFilter
import android.os.Bundle
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cynotro.alfred.R
import com.cynotro.alfred.stubs.StubNote
import com.cynotro.alfred.voice.NotesStore
import com.cynotro.alfred.voice.VoiceMachine
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSpeechRecognizer

/** The voice note screen and the note detail, from MainActivity against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h860dp")
class VoiceNoteTest : NotesTestBase() {
    /**
     * Looks up any view as a TextView, which also covers buttons such as voice_cancel_hold that
     * are read and tapped by their label.
     */
    private fun text(id: Int) = activity.findViewById<TextView>(id)
    /**
     * A getter, so each assertion reads the status as it is at that moment rather than a copy
     * taken earlier.
     */
    private val status get() = text(R.id.voice_status).text.toString()
    private val editor get() = text(R.id.voice_text)

    /**
     * Copies the list while holding the lock, so callers can count and index it without racing the
     * server's own writes.
     */
    private fun onServer(): List<StubNote> = synchronized(server.state) { server.state.notes.toList() }

    /** A recogniser on the phone and the mic allowed. */
    private fun enableSpeech() {
        val pm = shadowOf(app.packageManager)
        // Any service that answers the RecognitionService intent makes SpeechRecognizer report
        // recognition as available; the component name itself is arbitrary.
        val service = ComponentName("org.example.speech", "org.example.speech.Recognizer")
        pm.addServiceIfNotPresent(service)
        pm.addIntentFilterForService(service, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    /**
     * Builds a bundle in the shape recognition callbacks deliver, with candidate strings under
     * RESULTS_RECOGNITION. heard("") yields one empty candidate, not an empty list.
     */
    private fun heard(vararg words: String) = Bundle().apply {
        putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(*words))
    }

    /**
     * Fetched again at every use rather than stored, because Another or Switch to voice may make
     * the screen create a new recognizer.
     */
    private fun recognizer() = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())

    /**
     * Puts the words into the editor and taps the button labelled voice_send, the same path a
     * typed note takes.
     */
    private fun type(words: String) {
        editor.text = words
        tap(str(R.string.voice_send))
    }

    /** The row of the recent list showing [words]. */
    private fun row(words: String): View {
        // Searches only the RecyclerView's attached children, so a row that is not laid out yet
        // makes first throw NoSuchElementException; polling callers wrap this in runCatching for
        // that reason.
        val list = activity.findViewById<RecyclerView>(R.id.voice_notes)
        return (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.note_text).text.toString() == words }
    }

    /**
     * The label may carry a source after a " · " separator, which is why some checks compare only
     * its start.
     */
    private fun rowStatus(words: String) = row(words).findViewById<TextView>(R.id.note_status).text.toString()

    @Test
    fun speaksANoteThatCountsDownAndSends() {
        enableSpeech()
        open("alfred://note")
        assertEquals(R.id.voiceNoteFragment, nav.currentDestination?.id)
        assertEquals(str(R.string.voice_listening), status)
        recognizer().triggerOnPartialResults(heard("buy"))
        idle()
        assertEquals("buy", text(R.id.voice_transcript).text.toString())
        recognizer().triggerOnResults(heard("buy milk"))
        idle()
        // Only the text before the number is compared, because the shown seconds may already have
        // ticked below 3 when this is read.
        assertTrue(status, status.startsWith(str(R.string.voice_sending_in, 3).substringBefore("3")))
        // The post happens when the countdown ends, off the test's thread, so this waits instead
        // of asserting at once.
        waitFor("the note on the server") { onServer().size == 1 }
        assertEquals("buy milk", onServer()[0].text)
        assertEquals("android-voice", onServer()[0].source)
        waitFor("the ack") { text(R.id.voice_ack).isShown }
        assertEquals("Got it.", text(R.id.voice_ack).text.toString())
        assertEquals(str(R.string.voice_sent), status)

        // Another; a tap during its countdown opens the editor instead of sending.
        tap(str(R.string.voice_another))
        assertEquals(str(R.string.voice_listening), status)
        recognizer().triggerOnResults(heard("call mum"))
        idle()
        activity.findViewById<View>(R.id.voice_panel).performClick()
        idle()
        assertTrue(editor.isShown)
        assertEquals("call mum", editor.text.toString())
        // Countdown length plus 500 ms of slack from now: if the tap had not stopped the
        // countdown, the note would have reached the server before the check below.
        val past = System.currentTimeMillis() + VoiceMachine.COUNTDOWN_MS + 500
        waitFor("the countdown's time") { System.currentTimeMillis() > past }
        assertEquals(1, onServer().size)
    }

    @Test
    fun aRecognizerErrorOrSilenceOpensTheEditor() {
        enableSpeech()
        open("alfred://note")
        recognizer().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        idle()
        assertTrue(editor.isShown)
        assertEquals(VoiceMachine.NOTHING_HEARD, status)
        tap(str(R.string.voice_switch_to_voice))
        assertEquals(str(R.string.voice_listening), status)
        // An empty best candidate counts as silence, just like the recogniser error above.
        recognizer().triggerOnResults(heard(""))
        idle()
        assertTrue(editor.isShown)
        assertTrue(onServer().isEmpty())
    }

    @Test
    fun typesANoteThenAnotherAndRefusesAnEmptyOne() {
        open("alfred://note")
        assertTrue(editor.isShown)
        assertEquals(VoiceMachine.NO_RECOGNIZER, text(R.id.voice_notice).text.toString())
        tap(str(R.string.voice_send))
        assertTrue(shows(str(R.string.new_todo_empty)))
        type("water the plants")
        waitFor("the sent note") { status == str(R.string.voice_sent) }
        // single() also proves that the empty send before it posted nothing.
        assertEquals("android-text", onServer().single().source)
        tap(str(R.string.voice_another))
        assertTrue(editor.isShown)
        // Another clears the editor and stays in typed mode.
        assertEquals("", editor.text.toString())
        type("feed the cat")
        waitFor("the second note") { onServer().size == 2 }
        assertEquals("feed the cat", onServer()[1].text)
    }

    @Test
    fun cancelsAHeldNoteAndIsTooLateAfterTheHold() {
        open("alfred://note")
        type("first")
        waitFor("the hold") { text(R.id.voice_cancel_hold).isShown }
        // The hold button's label starts with voice_cancel_task_plain and has more text after it,
        // so it is tapped by its whole current label.
        assertTrue(text(R.id.voice_cancel_hold).text.toString().startsWith(str(R.string.voice_cancel_task_plain)))
        tap(text(R.id.voice_cancel_hold).text.toString())
        waitFor("the cancel") { onServer()[0].status == "cancelled" }
        waitFor("the hold cleared") { !text(R.id.voice_cancel_hold).isShown }
        waitFor("the row cancelled") { rowStatus("first") == str(R.string.note_status_cancelled) }
        assertTrue(text(R.id.voice_ack).text.startsWith("Cancelled"))

        tap(str(R.string.voice_another))
        type("second")
        // The row may not exist yet, hence runCatching with false as the default.
        waitFor("the held row") { runCatching { row("second").findViewById<View>(R.id.note_cancel).isShown }.getOrDefault(false) }
        // The hold runs out on the server before the tap.
        synchronized(server.state) { server.state.clock = { Instant.now().plusSeconds(60) } }
        // The app still shows the hold, but the server now judges it past the hold and answers
        // that it is too late.
        row("second").findViewById<View>(R.id.note_cancel).performClick()
        waitFor("too late") { shows("Too late") }
        assertEquals("settled", onServer()[1].status)
    }

    @Test
    fun listsRecentNotesAndOpensOneWithItsEvents() {
        synchronized(server.state) {
            // Seeded straight into server state before the screen opens and already settled, so it
            // shows up in the recent list with its sms source.
            server.state.notes += StubNote(1, "an old note", "c-1", "sms", null, "note", server.state.stamp(), null)
                .apply { status = "settled" }
        }
        open("alfred://note")
        waitFor("the recent note") { runCatching { row("an old note") }.isSuccess }
        // A settled note's row joins the status and source labels with " · ".
        assertEquals(str(R.string.note_status_settled) + " · " + str(R.string.note_source_sms), rowStatus("an old note"))

        type("todo buy stamps")
        // Holding lasts while the server's hold does, so the detail opened next is for a note
        // still in flight.
        waitFor("the held row") { runCatching { rowStatus("todo buy stamps") }.getOrNull() == str(R.string.note_status_holding) }
        row("todo buy stamps").performClick()
        idle()
        assertEquals(R.id.noteDetailFragment, nav.currentDestination?.id)
        waitFor("the detail") { text(R.id.note_detail_text).isShown }
        assertEquals("todo buy stamps", text(R.id.note_detail_text).text.toString())
        assertTrue(shows("Received"))
        assertTrue(shows("Held so you can cancel"))
        assertEquals("Todo · android-text · just now", text(R.id.note_detail_meta).text.toString())
        // Some line must read like "in 12s", the time left on the hold; the whole screen's text is
        // the failure message.
        assertTrue(screen().toString(), screen().any { it.matches(Regex("in \\d+s")) })
        assertTrue(text(R.id.note_detail_cancel).isShown)
        // While the note is held there is nothing to open and no live session to show.
        assertFalse(text(R.id.note_detail_open).isShown)
        assertFalse(activity.findViewById<View>(R.id.note_detail_live).isShown)

        // Polling while it is in flight picks up the settled note and its to-do.
        synchronized(server.state) { server.state.clock = { Instant.now().plusSeconds(60) } }
        waitFor("the settled detail") { shows("Added to your to-dos") }
        assertFalse(text(R.id.note_detail_cancel).isShown)
        assertEquals(str(R.string.note_detail_open_todo), text(R.id.note_detail_open).text.toString())
    }

    @Test
    fun aNoteSentToT3ShowsItsLiveSession() {
        // A hold of zero lets the note settle at once, so where it was routed shows up straight
        // away.
        synchronized(server.state) { server.state.holdMs = 0 }
        open("alfred://note")
        type("ask t3 about the deploy")
        waitFor("the sent row") {
            // Settled rows may carry more text after the status, so only the start is compared.
            runCatching { rowStatus("ask t3 about the deploy") }.getOrNull()?.startsWith(str(R.string.note_status_settled)) == true
        }
        row("ask t3 about the deploy").performClick()
        idle()
        waitFor("the live session") { activity.findViewById<View>(R.id.note_detail_live)?.isShown == true }
        // The live panel's title is the session's state formatted into note_detail_live_state.
        assertEquals(str(R.string.note_detail_live_state, "idle"), text(R.id.note_detail_live_title).text.toString())
        assertTrue(shows("Sent to a T3 session"))
        assertTrue(text(R.id.note_detail_open).isShown)
    }

    @Test
    fun aNoteSentOfflineIsQueuedAndSentLater() {
        goOffline()
        open("alfred://note")
        type("sent from the cellar")
        waitFor("the queued note") { status == str(R.string.voice_sent_queued) }
        assertEquals(NotesStore.QUEUED_ACK, text(R.id.voice_ack).text.toString())
        waitFor("the queued row") { runCatching { rowStatus("sent from the cellar") }.getOrNull() == str(R.string.note_status_queued) }

        // Restoring the base URL is what lets the queued note reach the server during the drain.
        settings.baseUrl = server.baseUrl
        drainLater { server.state.notes.isNotEmpty() }
        assertEquals("sent from the cellar", onServer().single().text)
        // Once delivered, the row moves from queued to holding, as a freshly sent note's row
        // would.
        waitFor("the row settled") { rowStatus("sent from the cellar") == str(R.string.note_status_holding) }
    }
}
