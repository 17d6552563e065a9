package com.cynotro.alfred.home

import com.cynotro.alfred.net.Briefing
import com.cynotro.alfred.net.Todo
import com.cynotro.alfred.todo.BoardHelpers
import java.time.Instant

/** Derives the home badges from the local todo and briefing stores. */
object Badges {

    /** Counts for [todos] and [briefings] as of [now] (snoozed todos don't count as open). */
    fun from(todos: List<Todo>, briefings: List<Briefing>, now: Instant): BadgeCounts =
        BadgeCounts(
            openTodos = BoardHelpers.awakeOpen(todos, now).size,
            needsReview = todos.count { it.isOpen && it.needsReview },
            unreadReplies = briefings.count { it.isUndelivered },
        )
}
