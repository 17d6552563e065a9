package com.cynotro.alfred.todo

import com.google.android.material.chip.Chip
import com.cynotro.alfred.R
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class NewTodoTest : TodoTestBase() {

    /**
     * Null until the server holds a to-do whose rawText matches exactly, so it also serves as a
     * wait condition.
     */
    private fun saved(text: String) = stub { todos.firstOrNull { it.rawText == text } }

    private fun save() = tap(context.getString(R.string.new_todo_save))

    /** The field the app clears once it has the server's answer. */
    private val field get() = view<android.widget.TextView>(R.id.new_todo_text).text.toString()

    @Test
    fun textOnlyFromTheBoardThenWithFields() {
        launch()
        waitFor("the board") { "Book the car service" in texts() }
        tap(context.getString(R.string.todo_new))
        // The padded text is stored trimmed, as the wait for "buy stamps" shows.
        type(R.id.new_todo_text, "  buy stamps  ")
        save()
        waitFor("the create") { saved("buy stamps") != null }
        // One-shot: back on the board, with the new row.
        waitFor("the board row") { "buy stamps" in texts() }

        tap(context.getString(R.string.todo_new))
        type(R.id.new_todo_text, "ring the bank")
        tap(context.getString(R.string.new_todo_more))
        type(R.id.field_category, "Money")
        tap(context.getString(R.string.priority_high))
        tap(context.getString(R.string.quick_due_tomorrow))
        type(R.id.field_est, "20")
        // The comma-separated input must come back as the list ["phone", "bank"], with no
        // surrounding spaces.
        type(R.id.field_tags, "phone, bank")
        save()
        waitFor("the create") { saved("ring the bank") != null }
        val t = saved("ring the bank")!!
        assertEquals("Money", t.category)
        assertEquals("high", t.priority)
        assertEquals(20, t.estMinutes)
        assertEquals(listOf("phone", "bank"), t.tags)
        val zone = TodoStore.get(context).state.value.zone
        // Built with BoardHelpers.Due in the store's zone, so the check holds whatever the default
        // time zone is.
        assertEquals(BoardHelpers.Due(LocalDate.now(zone).plusDays(1)).dueAt(zone), t.dueAt)
    }

    @Test
    fun stayForAnotherWithTheAlfredCategoryAndEmptyIsRefused() {
        launch("alfred://todo/alfred")
        assertTrue(view<Chip>(R.id.new_todo_alfred).isChecked)
        save()
        waitFor("the empty notice") { context.getString(R.string.new_todo_empty) in texts() }
        // Counted after the refused empty save, so the final count proves exactly two creates.
        val before = stub { todos.size }

        type(R.id.new_todo_text, "order printer ink")
        save()
        // The screen stays, cleared, with the category kept for the next one.
        waitFor("the confirmation") { context.getString(R.string.new_todo_saved, "order printer ink") in texts() }
        assertEquals("Alfred", saved("order printer ink")!!.category)
        assertEquals("", field)
        assertTrue(view<Chip>(R.id.new_todo_alfred).isChecked)

        type(R.id.new_todo_text, "renew the domain")
        save()
        // The app's own answer lands before the next tap, or it would reset the chip after it.
        waitFor("the second create") { saved("renew the domain") != null && field.isEmpty() }
        assertEquals("Alfred", saved("renew the domain")!!.category)
        assertEquals(before + 2, stub { todos.size })

        // Unchecking the chip drops the category.
        tap(context.getString(R.string.new_todo_alfred))
        type(R.id.new_todo_text, "plain one")
        save()
        waitFor("the third create") { saved("plain one") != null }
        // With the chip unchecked, the server keeps the category null.
        assertEquals(null, saved("plain one")!!.category)
    }
}
