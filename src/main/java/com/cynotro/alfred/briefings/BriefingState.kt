package com.cynotro.alfred.briefings

import com.cynotro.alfred.net.Briefing

/** Immutable briefings feed. See [BriefingStore]. */
data class BriefingState(
    /** The briefings Alfred sent. */
    val briefings: List<Briefing> = emptyList(),
    /** True while a refresh is in flight. */
    val loading: Boolean = false,
    /** Epoch-ms of the last successful sync. */
    val syncedAt: Long? = null,
    /** Last refresh error, if any. */
    val error: String? = null,
    /** True when the briefings shown did not come from a successful live sync. */
    val offline: Boolean = false,
    /** True once the state has been loaded. */
    val loaded: Boolean = false,
) {
    /** Undelivered briefings. */
    val unread: List<Briefing> get() = briefings.filter { it.isUndelivered }

    /**
     * Same count as unread.size, without building the filtered list.
     */
    val unreadCount: Int get() = briefings.count { it.isUndelivered }

    /**
     * Also true before the first load; check loaded to tell an unloaded state from an empty feed.
     */
    val isEmpty: Boolean get() = briefings.isEmpty()
}
