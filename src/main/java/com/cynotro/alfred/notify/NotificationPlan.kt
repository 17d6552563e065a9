package com.cynotro.alfred.notify

import com.cynotro.alfred.net.Briefing

/**
 * The alerting policy — a PURE function of (fetched briefings, seen set). It decides
 * WHICH briefings to turn into OS notifications and how to collapse a burst.
 *
 * It has no Android dependency; the caller posts, the plan only decides.
 */
object NotificationPlan {

    /** Up to this many new briefings are posted as their own alerts; past it, one summary. */
    const val MAX_INDIVIDUAL = 5

    /**
     * The decision for a single sync's [fetched] briefings, given what was already
     * [seen]. Returns the individual briefings to alert on, the count to fold into a single
     * summary (when the burst exceeds [maxIndividual]), and the updated seen-set to persist.
     *
     * Contract:
     *  - Only UNDELIVERED ([Briefing.isUndelivered]) briefings NOT already seen are alerted.
     *  - An already-[seen] id is never re-alerted.
     *  - Burst collapse: if the new undelivered count is in `1..maxIndividual` → alert each
     *    individually, newest first; if it's `> maxIndividual` → alert NONE and emit a single
     *    summary carrying the count.
     *  - Empty-list guard: with no new undelivered briefings nothing is alerted and there is
     *    no summary.
     *  - The returned [Plan.seen] REMEMBERS every id fetched this sync (not only the posted
     *    ones).
     */
    fun decide(
        fetched: List<Briefing>,
        seen: SeenBriefings,
        maxIndividual: Int = MAX_INDIVIDUAL,
    ): Plan {
        // A briefing already in the seen set is skipped even if the server still reports it
        // undelivered, so a re-fetch never re-alerts it.
        val newUndelivered = fetched.filter { it.isUndelivered && it.id !in seen }
        // Newest first for individual alerts: createdAt is compared as a string (missing
        // sorts as ""); id is the tiebreak when briefings share a timestamp.
        val ordered = newUndelivered.sortedWith(
            compareByDescending<Briefing> { it.createdAt ?: "" }.thenByDescending { it.id },
        )
        // Built from every fetched id, delivered ones and a collapsed burst included, and before
        // the branch so each outcome persists it. Ids folded into a summary are never alerted
        // individually later.
        val nextSeen = seen.remembering(fetched.map { it.id })
        // Empty is checked first so a zero count never reaches the size test. With maxIndividual
        // 5: 3 new gives 3 alerts and summaryCount 0; 6 new gives no alerts and summaryCount 6.
        return when {
            // Empty-list guard: nothing alertable.
            ordered.isEmpty() -> Plan(emptyList(), 0, nextSeen)
            // A small batch: alert each individually.
            ordered.size <= maxIndividual -> Plan(ordered, 0, nextSeen)
            // Burst: collapse to one summary; the individuals are deliberately not posted.
            else -> Plan(emptyList(), ordered.size, nextSeen)
        }
    }

    /**
     * @param individual the briefings to post as their own alerts (newest first).
     * @param summaryCount how many to fold into one summary (0 unless a burst collapsed).
     * @param seen the updated seen-set to persist (the previous set plus every id fetched this sync).
     */
    data class Plan(
        val individual: List<Briefing>,
        val summaryCount: Int,
        val seen: SeenBriefings,
    ) {
        /** Whether anything should be posted at all. */
        val postsAnything: Boolean get() = individual.isNotEmpty() || summaryCount > 0
    }
}
