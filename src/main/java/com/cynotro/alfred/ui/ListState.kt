package com.cynotro.alfred.ui

/**
 * Which of a list screen's states is on.
 */
enum class ListState {
    /** Rows exist; they are shown however they were obtained. */
    CONTENT,

    /** No rows, not yet synced, and no error. */
    LOADING,

    /** The sync came back and the list genuinely is empty. */
    EMPTY,

    /** No rows and no pairing has been set up. */
    UNPAIRED,

    /** No rows and no connection. */
    OFFLINE,

    /** No rows, and the last sync reported an error. */
    ERROR;

    companion object {
        /**
         * Picks the state from the inputs. [error] is what the last failed sync says, null when
         * there is none.
         */
        fun of(paired: Boolean, hasRows: Boolean, synced: Boolean, offline: Boolean, error: String?): ListState = when {
            // Order matters. Rows always win. Being unpaired outranks offline, offline outranks an
            // error, and an error outranks a finished sync. Only no inputs at all yields LOADING.
            hasRows -> CONTENT
            !paired -> UNPAIRED
            offline -> OFFLINE
            error != null -> ERROR
            synced -> EMPTY
            else -> LOADING
        }
    }
}
