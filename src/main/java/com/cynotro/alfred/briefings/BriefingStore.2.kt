package com.cynotro.alfred.briefings

import com.cynotro.alfred.net.Briefing

/** Newest first: descending ISO `createdAt`, ties broken by descending id. */
fun sortNewestFirst(rows: List<Briefing>): List<Briefing> {
    val cmp = Comparator<Briefing> { a, b -> (b.createdAt ?: "").compareTo(a.createdAt ?: "") }
    return rows.sortedWith(cmp.then { a, b -> b.id.compareTo(a.id) })
}

/**
 * Reconcile the cache with a fresh feed of unread rows.
 *
 * Every fetched-unread row replaces any cached row with the same id. A cached *undelivered* row that
 * is absent from the fetch is kept and relabelled `"elsewhere"`, but only on a non-truncated fetch; on
 * a possibly-truncated fetch a missing row may simply be off-page, so it is left untouched. Other
 * cached rows are kept as they are. Result is sorted newest-first.
 */
fun mergeUnread(
    existing: List<Briefing>,
    fetchedUnread: List<Briefing>,
    truncated: Boolean,
    nowIso: String,
): List<Briefing> {
    val freshIds = fetchedUnread.mapTo(HashSet()) { it.id }
    val kept = existing.mapNotNull { b ->
        when {
            b.id in freshIds -> null // represented by the fresh row below
            truncated -> b // page not authoritative for absence — keep the cached row as-is
            b.isUndelivered -> b.copy(status = "elsewhere", updatedAt = nowIso)
            else -> b // not undelivered — kept as-is
        }
    }
    return sortNewestFirst(kept + fetchedUnread)
}
