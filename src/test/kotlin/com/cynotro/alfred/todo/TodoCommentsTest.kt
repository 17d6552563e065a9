package com.cynotro.alfred.todo

import android.widget.TextView
import com.cynotro.alfred.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class TodoCommentsTest : TodoTestBase() {

    private val dana = "Send Dana the photos"
    private val question = "Which photos: the beach ones or the birthday ones?"

    /**
     * Reads the server's comments for the Dana to-do under the server's lock, so each call sees
     * the latest writes rather than the screen's copy.
     */
    private fun comments() = stub { comments.filter { it.todoId == todo(dana).id } }

    /**
     * Fills the input, presses send and then runs the looper for 300 ms so the post and the list
     * refresh can land.
     */
    private fun send(text: String) {
        type(R.id.comment_input, text)
        view<TextView>(R.id.comment_send).performClick()
        settle()
    }

    @Test
    fun commentsLoadPostAndAnswerTheOpenQuestion() {
        launch()
        waitFor("the board") { dana in texts() }
        // The row already shows that Alfred asked something before the sheet is opened.
        assertTrue(context.getString(R.string.todo_row_asked, "Alfred") in texts())
        tap(dana)
        waitFor("the comments") { question in texts() }
        assertTrue("She asked on the phone this morning." in texts())
        // The title counts the two seeded comments: the question and the phone note.
        assertEquals(context.getString(R.string.comments_title_count, 2), view<TextView>(R.id.comments_title).text.toString())

        send("I'll do it tonight.")
        waitFor("the comment") { comments().size == 3 }
        // Sending without picking a question first must leave the open question unanswered on the
        // server.
        assertNull("a plain comment answers nothing", comments().first { it.body == question }.answeredAt)
        waitFor("the list") { "I'll do it tonight." in texts() }
        // A successful send clears the input.
        assertEquals("", view<TextView>(R.id.comment_input).text.toString())

        // Tapping the answer action on the question switches the send button into reply mode,
        // which the next line checks by its label.
        tap(context.getString(R.string.comment_answers, "Alfred"))
        assertEquals(context.getString(R.string.comment_send_reply, "Alfred"), view<TextView>(R.id.comment_send).text.toString())
        send("The beach ones.")
        waitFor("the relay note") { context.getString(R.string.comment_sent_to, "Alfred") in texts() }
        // The reply marks the question answered, and the newest comment points back at the
        // question's id.
        assertTrue(comments().first { it.body == question }.answeredAt != null)
        assertEquals(comments().first { it.body == question }.id, comments().last().replyTo)
    }

    @Test
    fun openTodoIdLinkOpensTheSheetWithTheCommentBoxFocused() {
        // The link carries the to-do's server id, so the sheet opens straight away without a tap
        // on the board.
        launch("alfred://todo/${todo(dana).id}")
        waitFor("the sheet") { question in texts() }
        val input = view<TextView>(R.id.comment_input)
        // Focus can arrive after the sheet's texts show, so it is waited for rather than asserted
        // at once.
        waitFor("the focus") { input.hasFocus() }
        assertNotNull(view<TextView>(R.id.edit_title))
        assertEquals(dana, view<TextView>(R.id.edit_title).text.toString())
    }
}
