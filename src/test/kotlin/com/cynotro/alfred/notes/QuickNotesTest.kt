package com.cynotro.alfred.notes

import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.cynotro.alfred.R
import com.cynotro.alfred.quicknotes.QuickNotesStore
import com.cynotro.alfred.stubs.StubQuickNote
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The quick notes screen and its editor, from MainActivity against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h860dp")
class QuickNotesTest : NotesTestBase() {
    /**
     * The store is read through QuickNotesStore.get on each access, so it follows the instance
     * made after resetForTest.
     */
    private val store get() = QuickNotesStore.get(app)
    private val rows get() = activity.findViewById<RecyclerView>(R.id.notes_cards)

    /**
     * Ids follow the list size, so a test's seeds get 1, 2, 3 in call order. The timestamp is ago
     * seconds before the server's now, and the default is one minute.
     */
    private fun seed(title: String?, body: String, pinned: Boolean = false, ago: Long = 60): StubQuickNote =
        synchronized(server.state) {
            val s = server.state
            StubQuickNote(s.quickNotes.size + 1, null, "seed", s.now().minusSeconds(ago).toString()).also {
                it.title = title; it.body = body; it.pinned = pinned
                s.quickNotes += it
            }
        }

    /**
     * first() throws if the server has no note with that id.
     */
    private fun onServer(id: Int) = synchronized(server.state) { server.state.quickNotes.first { it.id == id } }

    /** The cards' first lines, top to bottom. */
    private fun shown(): List<String> = (0 until rows.childCount).map {
        val card = rows.getChildAt(it)
        card.findViewById<android.widget.TextView>(R.id.note_title).text.toString()
            .ifEmpty { card.findViewById<android.widget.TextView>(R.id.note_body).text.toString() }
    }

    private fun openNotes(count: Int) {
        open("alfred://notes")
        assertEquals(R.id.notesFragment, nav.currentDestination?.id)
        rows.itemAnimator = null // rows leave at once
        // Waiting for syncedAt too keeps an empty list shown before the first sync from passing
        // openNotes(0).
        waitFor("$count notes") { rows.childCount == count && store.state.value.syncedAt != null }
    }

    /**
     * The editor is the latest dialog, so its fields are read from there.
     */
    private fun field(id: Int) = ShadowDialog.getLatestDialog().findViewById<EditText>(id)

    @Test
    fun listShowsPinnedFirstSearchesAndRefreshes() {
        seed("Old", "milk and eggs", ago = 3600)
        seed("Codes", "gate 1234", pinned = true, ago = 7200)
        seed("New", "call the plumber", ago = 60)
        openNotes(3)
        // The pinned note comes first although it is the oldest. The rest go newest first, with
        // New at 60 s ahead of Old at 3600 s.
        assertEquals(listOf("Codes", "New", "Old"), shown())
        assertTrue(shows(str(R.string.notes_pinned) + " · "))

        // "MILK" finds "milk and eggs", so the search ignores case and looks at the body.
        activity.findViewById<EditText>(R.id.notes_search).setText("MILK")
        idle()
        assertEquals(listOf("Old"), shown())
        activity.findViewById<EditText>(R.id.notes_search).setText("nothing like it")
        idle()
        assertTrue(shows(str(R.string.notes_no_match_title, "nothing like it")))
        // The no-match action clears the search, bringing back all three rows.
        tap(str(R.string.notes_no_match_action))
        assertEquals(3, rows.childCount)

        // Unchanged on the server: the pull gets a 304 and the list stays.
        val pull = activity.findViewById<SwipeRefreshLayout>(R.id.notes_refresh)
        // The private refresh listener is read by reflection and called directly, as a pull-down
        // would.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        val before = store.state.value.syncedAt!!
        // The short sleep lets the next syncedAt come out strictly later than before.
        Thread.sleep(5)
        (listener.get(pull) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // A finished 304 refresh still moves syncedAt on and clears loading.
        waitFor("the 304") { store.state.value.syncedAt!! > before && !store.state.value.loading }
        assertEquals(listOf("Codes", "New", "Old"), shown())
        assertNull(store.state.value.error)
        assertFalse(pull.isRefreshing)
        // Changed: the next pull brings it.
        seed("Newest", "b")
        (listener.get(pull) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        waitFor("the new note") { rows.childCount == 4 }
        assertEquals("Codes", shown()[0])
    }

    @Test
    fun createsANoteAndRefusesAnEmptyOne() {
        seed("Only", "x")
        openNotes(1)
        tap(str(R.string.notes_new))
        assertTrue(shows(str(R.string.notes_new_title)))
        tap(str(R.string.notes_save))
        assertEquals(str(R.string.notes_empty_note), ShadowToast.getTextOfLatestToast())
        assertEquals(1, synchronized(server.state) { server.state.quickNotes.size })

        // The title's outer spaces go and inner runs shrink to one: "  Shopping   list " is saved
        // as "Shopping list". The body's trailing newline is trimmed.
        field(R.id.note_edit_title).setText("  Shopping   list ")
        field(R.id.note_edit_body).setText("bread\n")
        tap(str(R.string.notes_save))
        waitFor("the new note on the server") { synchronized(server.state) { server.state.quickNotes.size } == 2 }
        val made = onServer(2)
        assertEquals("Shopping list", made.title)
        assertEquals("bread", made.body)
        // The row is waited on until the store holds server id 2, not only a local draft.
        waitFor("the settled row") { store.state.value.notes.any { it.id == 2 } && rows.childCount == 2 }
        assertTrue(shows("Shopping list"))
    }

    @Test
    fun editsANoteAndSaysWhenItWasStale() {
        val note = seed("Plan", "first draft")
        openNotes(1)
        tap("Plan")
        assertTrue(shows(str(R.string.notes_edit_title)))
        assertEquals("first draft", field(R.id.note_edit_body).text.toString())
        field(R.id.note_edit_body).setText("second draft")
        tap(str(R.string.notes_save))
        waitFor("the edit on the server") { onServer(note.id).body == "second draft" }
        waitFor("the edited row") { shows("second draft") }

        // Someone else edits it meanwhile: the save is refused as stale.
        synchronized(server.state) { note.body = "their draft"; note.updatedAt = server.state.stamp() }
        tap("Plan")
        field(R.id.note_edit_body).setText("my draft")
        tap(str(R.string.notes_save))
        waitFor("the stale notice") { shows(str(R.string.notes_stale)) }
        assertEquals("their draft", onServer(note.id).body)
        waitFor("the reloaded row") { shows("their draft") }
    }

    @Test
    fun pinsANote() {
        seed("A", "a", ago = 60)
        val b = seed("B", "b", ago = 3600)
        openNotes(2)
        assertEquals(listOf("A", "B"), shown())
        tap("B")
        // Pinning only flips the editor's button to unpin. The server sees the pin only once the
        // note is saved.
        tap(str(R.string.notes_pin))
        assertTrue(shows(str(R.string.notes_unpin)))
        tap(str(R.string.notes_save))
        waitFor("the pin on the server") { onServer(b.id).pinned }
        // Once pinned, B moves ahead of A despite being older.
        waitFor("B first") { shown() == listOf("B", "A") }
        assertTrue(shows(str(R.string.notes_pinned)))
    }

    @Test
    fun deletesANoteAndUndoes() {
        val note = seed("Gone", "soon")
        seed("Stays", "here")
        openNotes(2)
        tap("Gone")
        tap(str(R.string.notes_delete))
        // The server keeps the deleted note and only sets deletedAt, which is why onServer still
        // finds it.
        waitFor("the delete on the server") { onServer(note.id).deletedAt != null }
        waitFor("the deleted notice") { shows(str(R.string.notes_deleted)) }
        assertEquals(listOf("Stays"), shown())
        // Undo clears deletedAt on the server, and the row comes back.
        tap(str(R.string.todo_undo))
        waitFor("the restore on the server") { onServer(note.id).deletedAt == null }
        waitFor("the row back") { rows.childCount == 2 && shows("Gone") }
    }

    @Test
    fun aFailedSaveKeepsItsDraftUntilTheEditorIsClosed() {
        val note = seed("Draft", "v1")
        openNotes(1)
        // The note is deleted on the server after the list has loaded, so the app still shows it
        // and the save fails.
        synchronized(server.state) { note.deletedAt = server.state.stamp() }
        tap("Draft")
        field(R.id.note_edit_body).setText("v2 typed")
        tap(str(R.string.notes_save))
        waitFor("the failure") { shows(str(R.string.notes_reopen)) }
        // Reopen brings back the typed text. Cancelling drops it, so the next open shows the
        // stored v1.
        tap(str(R.string.notes_reopen))
        assertEquals("v2 typed", field(R.id.note_edit_body).text.toString())
        ShadowDialog.getLatestDialog().cancel()
        idle()
        tap("Draft")
        assertEquals("v1", field(R.id.note_edit_body).text.toString())
    }

    @Test
    fun anEmptyListInvitesANote() {
        // With nothing seeded, openNotes(0) waits only for the sync, and then the empty-state
        // invitation shows.
        openNotes(0)
        assertTrue(shows(str(R.string.notes_empty_title)))
        tap(str(R.string.notes_empty_action))
        assertTrue(shows(str(R.string.notes_new_title)))
    }

    @Test
    fun aNoteWrittenOfflineIsQueuedAndSentLater() {
        seed("Online", "one")
        openNotes(1)
        // After this the save cannot reach any server, so it is queued.
        goOffline()
        tap(str(R.string.notes_new))
        field(R.id.note_edit_body).setText("written in the tunnel")
        tap(str(R.string.notes_save))
        waitFor("the queued notice") { shows(str(R.string.notes_queued)) }
        // The queued note is listed first and marked pending while it waits.
        assertTrue(store.state.value.notes.first().isPending)
        assertTrue(shows("written in the tunnel"))

        // Later, in a process with no notes screen: the background drain sets the store up itself.
        QuickNotesStore.resetForTest()
        settings.baseUrl = server.baseUrl
        // The outbox drain work is run repeatedly until the server holds the queued body.
        drainLater { server.state.quickNotes.any { it.body == "written in the tunnel" } }
        // The pending placeholder is replaced by the server's note, which leaves two notes and
        // none pending.
        waitFor("the placeholder settled") {
            store.state.value.notes.let { n -> n.size == 2 && n.none { it.isPending } }
        }
    }
}
