package com.cynotro.alfred.notify

import kotlinx.serialization.Serializable

/**
 * Which briefings we've already surfaced, kept bounded (the [CAPACITY]
 * highest ids). Pure: everything returns a new value, so it's testable
 * without touching storage.
 */
@Serializable
data class SeenBriefings(val ids: List<Int> = emptyList()) {

    // Membership set, built on first lookup.
    private val idSet: Set<Int> by lazy(LazyThreadSafetyMode.NONE) { ids.toSet() }

    operator fun contains(id: Int): Boolean = id in idSet

    /** Record [newIds] as seen, keeping the [CAPACITY] highest ids, highest first. */
    fun remembering(newIds: List<Int>): SeenBriefings {
        // No new ids returns the same instance and skips the merge and sort.
        if (newIds.isEmpty()) return this
        // Duplicates go before trimming. With ids [5, 2] and newIds [5, 9], this keeps [9, 5, 2]
        // under the cap.
        val merged = (ids + newIds).distinct().sortedDescending().take(CAPACITY)
        return SeenBriefings(merged)
    }

    companion object {
        const val CAPACITY = 200
    }
}
