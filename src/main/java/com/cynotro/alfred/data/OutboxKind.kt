/*
 * Lists the mutation kinds the outbox can replay; each is stored under its fixed snake_case serial
 * name rather than the Kotlin constant name.
 */
package com.cynotro.alfred.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The mutation kinds the durable outbox can replay. */
@Serializable
enum class OutboxKind {
    /**
     * Changing a serial name here leaves entries already saved under the old name unable to
     * decode.
     */
    @SerialName("note") NOTE,
    @SerialName("todo_create") TODO_CREATE,
    @SerialName("todo_patch") TODO_PATCH,
    @SerialName("todo_complete") TODO_COMPLETE,
    @SerialName("todo_reopen") TODO_REOPEN,
    @SerialName("todo_drop") TODO_DROP,
    @SerialName("todo_restore") TODO_RESTORE,
    @SerialName("quick_note_create") QUICK_NOTE_CREATE,
}
