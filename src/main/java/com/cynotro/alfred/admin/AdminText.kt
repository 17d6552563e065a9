/*
 * Holds fixed English messages for the admin screens and builds their confirmation dialogs; each
 * function only formats its inputs into a string or an AdminConfirm.
 */
package com.cynotro.alfred.admin

/**
 * Shared admin strings.
 */
object AdminText {

    const val NOT_DEPLOYED = "Admin isn't available on this server yet."
    const val OFFLINE = "You're offline. Admin changes need a connection."
    const val REPAIR = "Pairing rejected — open Settings and pair again."
    const val NO_LONGER_ADMIN = "This device is no longer an admin."

    /**
     * A null clientId leaves the literal "<client-id>" placeholder in the command.
     */
    fun notAdmin(clientId: Int?) =
        "This device isn't an admin. On the box, run " +
            "`node bin/alfred-admin.mjs grant ${clientId ?: "<client-id>"}` and reopen this screen."

    /**
     * A null or blank detail adds nothing; any other detail follows after one space.
     */
    fun couldNotLoad(detail: String?) =
        "Couldn't load this." + (if (detail.isNullOrBlank()) "" else " $detail")

    /**
     * Examples: 45 gives "45 s", 125 gives "2 min 5 s", 60 gives "1 min 0 s", and null shows a
     * dash.
     */
    fun duration(seconds: Int?): String =
        when {
            seconds == null -> "—"
            seconds < 60 -> "${seconds} s"
            else -> "${seconds / 60} min ${seconds % 60} s"
        }

    fun revokeDevice(label: String) = AdminConfirm(
        title = "Revoke $label?",
        body = "It stops working right away for notes, to-dos and admin. " +
            "This can't be undone — pair it again if you need it back.",
        positive = "Revoke",
    )

    fun dontAnswer() = AdminConfirm(
        title = "Stop answering unknown numbers?",
        body = "Anyone not in People won't reach Alfred at all, " +
            "including new numbers of people you know.",
        positive = "Don't answer",
    )

    fun serverConfirm(outcome: AdminOutcome.NeedsConfirm): AdminConfirm {
        // Without a server dialog, fall back to a generic confirmation.
        val server = outcome.dialog
        // The fallback sets no destructive flag, so it takes AdminConfirm's default, while a
        // server dialog passes its danger flag through.
        return if (server == null) {
            AdminConfirm("Are you sure?", outcome.detail, "Continue")
        } else {
            AdminConfirm(server.title, server.body, server.button, destructive = server.danger)
        }
    }
}
