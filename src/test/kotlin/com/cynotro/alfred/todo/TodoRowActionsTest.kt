package com.cynotro.alfred.todo

import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import com.cynotro.alfred.R
import com.cynotro.alfred.data.Alfred
import com.cynotro.alfred.net.Todo
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class TodoRowActionsTest : TodoTestBase() {

    private val car = "Book the car service"
    /**
     * Kept as a getter so the string is read from the application context each time it is used.
     */
    private val undo get() = context.getString(R.string.todo_undo)

    /** Waits for the Undo bar (it shows once the server answered), checks [done], and taps Undo. */
    private fun undoAfter(done: () -> Boolean) {
        waitFor("the undo bar") { undo in texts() }
        assertTrue(done())
        tap(undo)
    }

    private fun board() {
        launch()
        waitFor("the board") { car in texts() }
    }

    /** The server and the board both have [car] awake, so the next action starts from that row. */
    private fun awake(what: String) = waitFor(what) {
        // Both checks are needed: the server can be awake while the board still holds the snoozed
        // copy, and the next long-press would then act on a stale row.
        todo(car).snoozedUntil == null && TodoStore.get(context).state.value.todos.any { it.displayTitle == car && it.snoozedUntil == null }
    }

    private fun check(title: String) {
        // The checkbox is clicked directly with no settle, so callers must wait for the result
        // themselves.
        row(title).findViewById<CheckBox>(R.id.row_check).performClick()
    }

    private fun longPress(title: String) {
        // A long-press opens the row's action sheet, and settle gives it time to show before
        // anything in it is tapped.
        row(title).performLongClick()
        settle()
    }

    @Test
    fun completeThenUndoThenReopenFromDoneToday() {
        board()
        check(car)
        undoAfter { todo(car).status == "done" }
        waitFor("the undo") { todo(car).status == "open" && !row(car).findViewById<CheckBox>(R.id.row_check).isChecked }

        check(car)
        waitFor("the complete") { todo(car).status == "done" }
        // Once a row is completed it shows on the Done today card, and checking it again there
        // reopens it.
        waitFor("the done card") { "Done today" in texts() }
        check(car)
        waitFor("the reopen") { todo(car).status == "open" }
    }

    @Test
    fun snoozeUnsnoozeAndQuickDueEachWithUndo() {
        board()
        longPress(car)
        // All four snooze choices must be offered; one day has its own string, the others are
        // formatted with their count, and find throws if one is missing.
        listOf(1, 3, 7, 30).forEach { days ->
            val label = if (days == 1) context.getString(R.string.actions_snooze_1) else context.getString(R.string.actions_snooze_n, days)
            find(label, prefix = true)
        }
        tap(context.getString(R.string.actions_snooze_n, 3), prefix = true)
        waitFor("the undo bar") { undo in texts() }
        // The store's zone is used rather than the device's, so the three-day check counts days
        // the way the app does.
        val zone = ZoneId.of(TodoStore.get(context).state.value.zone.id)
        assertEquals(LocalDate.now(zone).plusDays(3), LocalDate.ofInstant(java.time.Instant.parse(todo(car).snoozedUntil), zone))
        tap(undo)
        awake("the undo")

        // A snoozed row leaves the board; a search finds it, and the sheet wakes it.
        longPress(car)
        tap(context.getString(R.string.actions_snooze_1), prefix = true)
        // Snoozing for one day takes the row off the board until the search below brings it back.
        waitFor("the row to hide") { todo(car).snoozedUntil != null && car !in texts() }
        type(R.id.todo_search, "car service")
        longPress(car)
        tap(context.getString(R.string.actions_unsnooze))
        awake("the unsnooze")

        // A day without a time is kept as that day's end and shows on the row.
        val before = todo(car).dueAt
        val today = LocalDate.now(zone)
        longPress(car)
        tap(context.getString(R.string.quick_due_today), prefix = true)
        // The toast is formatted with an empty argument and matched as a prefix, so any date text
        // after it passes.
        waitFor("the due's undo bar") { texts().any { it.startsWith(context.getString(R.string.todo_due_toast, "")) } }
        assertEquals(BoardHelpers.Due(today).dueAt(zone), todo(car).dueAt)
        waitFor("the due on the row") { TodoFields.dueLabel(today, today) in row(car).findViewById<TextView>(R.id.row_meta).text }
        tap(undo)
        // Undo must restore the exact earlier value, including null when the to-do had no due
        // date.
        waitFor("the due undo") { todo(car).dueAt == before }
    }

    @Test
    fun editSendsOnlyChangedFieldsRetriesAStaleEditAndDropUndoes() {
        board()
        tap(car)
        // Meanwhile someone else changes the category: the sheet's copy is stale.
        stub { todo(car).apply { category = "Garage"; updatedAt = stamp() } }
        tap(context.getString(R.string.priority_urgent))
        tap(context.getString(R.string.edit_save))
        waitFor("the edit") { todo(car).priority == "urgent" }
        // The stale Save still lands, and the category stays Garage because only the changed
        // priority is sent.
        assertEquals("the untouched category is not sent back", "Garage", todo(car).category)
        assertEquals(15, todo(car).estMinutes)

        // A to-do captured as text only: an untouched Save sends nothing, a priority change no title.
        val passport = "renew passport before the summer trip"
        tap(passport)
        // Saving with nothing touched must leave the to-do as it is.
        tap(context.getString(R.string.edit_save))
        tap(passport)
        tap(context.getString(R.string.priority_high))
        tap(context.getString(R.string.edit_save))
        waitFor("the priority") { todo(passport).priority == "high" }
        // This to-do has only raw text, and the priority change must not fill in a title.
        assertEquals(null, todo(passport).title)

        tap(car)
        tap(context.getString(R.string.edit_drop))
        undoAfter { todo(car).status == "dropped" && car !in texts() }
        waitFor("the restore") { todo(car).status == "open" }
        waitFor("the row back") { car in texts() }
    }

    @Test
    fun aRefusedChangeIsRolledBackMarkedAndSaid() {
        board()
        // With the server's row gone, the check is refused: the row must end up unchecked, keep
        // its queued mark and show a rejection line.
        stub { todos.remove(todo(car)) }
        check(car)
        waitFor("the refusal") { texts().any { it.startsWith("$car — rejected") } }
        assertFalse(row(car).findViewById<CheckBox>(R.id.row_check).isChecked)
        assertTrue(row(car).findViewById<View>(R.id.row_queued).isShown)
    }

    @Test
    fun aRefusedChangeToALandedPlaceholderKeepsTheServerRow() {
        board()
        val store = TodoStore.get(context)
        var placeholder: Todo? = null
        var outcome: TodoOutcome? = null
        Alfred.appScope.launch {
            // This collector starts before the create, so it catches the negative-id placeholder
            // the store shows until the server answers.
            launch { placeholder = store.state.first { s -> s.todos.any { it.id < 0 } }.todos.first { it.id < 0 } }
            store.create("call the plumber")
        }
        // The wait needs both the server row to exist and every placeholder to be gone from the
        // store.
        waitFor("the create to land") { stub { todos.any { it.rawText == "call the plumber" } } && store.state.value.todos.none { it.id < 0 } }
        val serverId = todo("call the plumber").id
        // Removing the landed row makes the next write to it fail.
        stub { todos.remove(todo("call the plumber")) }
        // A tap on the row as it was before the create landed: the outbox aims it at the server row.
        Alfred.appScope.launch { outcome = store.setDone(placeholder!!, true) }
        waitFor("the refusal") { outcome != null }
        assertTrue(outcome is TodoOutcome.Failed)
        val rows = store.state.value.todos
        assertEquals("open", rows.single { it.id == serverId }.status)
        // After the refusal the server row is back to open, and the placeholder is not brought
        // back.
        assertTrue(rows.none { it.id == placeholder!!.id })
    }
}
