package com.cynotro.alfred.home

import android.content.res.Resources
import com.cynotro.alfred.R

/** The home screen's variable texts. */
object HomeCopy {

    /** The call tile's subtitle: the number, or a hint when none is configured. */
    fun callSubtitle(res: Resources, phone: String): String =
        phone.trim().ifEmpty { res.getString(R.string.home_call_sub_no_number) }

    /** The todo tile's count line: open todos, plus those needing review. */
    fun todoSubtitle(res: Resources, counts: BadgeCounts): String {
        if (counts.openTodos == 0 && !counts.hasNeedsReview) return res.getString(R.string.home_todo_sub_empty)
        val open = res.getQuantityString(R.plurals.home_todo_open, counts.openTodos, counts.openTodos)
        if (!counts.hasNeedsReview) return open
        val review = res.getQuantityString(R.plurals.home_todo_review, counts.needsReview, counts.needsReview)
        return res.getString(R.string.home_todo_sub_review, open, review)
    }

    /** The inbox chip's label, with the unread count when there is one. */
    fun inboxChip(res: Resources, unread: Int): String =
        if (unread > 0) res.getString(R.string.home_inbox_unread, unread) else res.getString(R.string.home_inbox)
}
