package com.cynotro.alfred.todo

import com.cynotro.alfred.net.Todo

/**
 * Result of a todo action.
 */
sealed class TodoOutcome {
    /** The action succeeded. [todo] is the returned row, if any. */
    data class Ok(val todo: Todo? = null) : TodoOutcome()

    /** The action was queued instead of applied. */
    data class Queued(val message: String) : TodoOutcome()

    /** The action failed. */
    data class Failed(val message: String) : TodoOutcome()
}
