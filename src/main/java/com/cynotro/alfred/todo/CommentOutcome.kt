package com.cynotro.alfred.todo

import com.cynotro.alfred.net.TodoComment

/**
 * Result of posting a comment: either the stored [TodoComment] or a readable
 * failure reason.
 */
sealed class CommentOutcome {
    /** [comment] is the stored comment; [relayed] is the relay flag returned with it. */
    data class Sent(val comment: TodoComment, val relayed: Boolean) : CommentOutcome()

    /** Not sent; [message] is a human one-liner for display. */
    data class Failed(val message: String) : CommentOutcome()
}
