package com.cynotro.alfred.admin

/**
 * The outcome of an admin verb dispatch:
 *
 * - [Ok] — the command ran. Optional [summary] is a human breadcrumb.
 * - [NeedsConfirm] — the command needs confirmation with [phrase] before
 *   it runs. [detail] is a human-legible description of what is about
 *   to happen. [dialog] carries an optional confirmation dialog.
 * - [Failed] — the command could not run; [error] says why.
 */
sealed class AdminOutcome<out T> {
    data class Ok<T>(val value: T, val summary: String? = null) : AdminOutcome<T>()
    /**
     * Extending AdminOutcome<Nothing> with covariant T lets this fit any AdminOutcome<T> without a
     * value; Failed below works the same way.
     */
    data class NeedsConfirm(
        val phrase: String,
        val detail: String,
        val dialog: ConfirmDialogWire? = null,
    ) : AdminOutcome<Nothing>()
    data class Failed(val error: AdminError) : AdminOutcome<Nothing>()
}
