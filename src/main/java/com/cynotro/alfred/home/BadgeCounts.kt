package com.cynotro.alfred.home

/** The home screen's attention counts. See [Badges.from]. */
data class BadgeCounts(
    /** Open todos that aren't snoozed. */
    val openTodos: Int = 0,
    /** Open todos flagged for review. */
    val needsReview: Int = 0,
    /** Replies not yet delivered. */
    val unreadReplies: Int = 0,
) {
    val hasNeedsReview: Boolean get() = needsReview > 0
    val hasReplies: Boolean get() = unreadReplies > 0
}
