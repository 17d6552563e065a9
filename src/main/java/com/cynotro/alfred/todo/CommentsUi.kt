package com.cynotro.alfred.todo

import com.cynotro.alfred.briefings.RelativeTime
import com.cynotro.alfred.net.TodoComment
import java.time.ZoneId

/**
 * Pure presentation logic for the comments panel: which question is open, the
 * per-comment head label, and folding in a freshly posted comment.
 */
object CommentsUi {

    /** The last comment that is an open question, if any. */
    fun openQuestion(comments: List<TodoComment>): TodoComment? =
        comments.lastOrNull { it.isOpenQuestion }

    /**
     * The small head line above a comment's body — the author, optionally with
     * "asks" for the open question, "not answered yet" / "answered" for other
     * questions or "reply", followed by the relative time when there is one.
     */
    fun head(c: TodoComment, open: TodoComment?, nowMs: Long, zone: ZoneId): String {
        val time = RelativeTime.format(c.createdAt, nowMs, zone)
        val who = when {
            // Checked first, so the open question reads "asks" instead of "not answered yet".
            open != null && c.id == open.id -> "${c.author} asks"
            c.kind == "question" && c.answeredAt == null -> "${c.author} \u00b7 not answered yet"
            c.kind == "question" -> "${c.author} \u00b7 answered"
            c.kind == "reply" -> "${c.author} \u00b7 reply"
            else -> c.author
        }
        // With no relative time, the trailing separator is dropped.
        return if (time.isEmpty()) who else "$who \u00b7 $time"
    }

    /**
     * Folds a freshly posted comment into the list, deduped by id. A reply
     * stamps its still-unanswered question as answered locally.
     */
    fun afterPost(comments: List<TodoComment>, posted: TodoComment): List<TodoComment> {
        // Removing any same-id entry first means a repost replaces it and moves to the end.
        val next = comments.filterNot { it.id == posted.id } + posted
        val answered = posted.replyTo ?: return next
        // Already-answered questions keep their stamp; without createdAt, "now" still marks it
        // answered.
        return next.map { if (it.id == answered && it.answeredAt == null) it.copy(answeredAt = posted.createdAt ?: "now") else it }
    }
}
