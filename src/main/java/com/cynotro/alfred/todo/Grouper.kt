package com.cynotro.alfred.todo

import com.cynotro.alfred.net.Todo
import java.time.Instant
import java.time.ZoneId

/**
 * Pure bucketing for the todo board. Every decision takes `now` and `zone` as parameters instead
 * of reading a clock.
 */
object Grouper {

    /**
     * The user's custom row order first, then priority, then due date (undated sink to the bottom),
     * then newest created first, then id.
     */
    val ROW_ORDER = compareBy<Todo, Double?>(nullsLast()) { it.sortOrder }
        .thenBy { Buckets.priorityRank(it.priority) }
        .thenBy(nullsLast()) { Buckets.instant(it.dueAt) }
        .thenByDescending { Buckets.instant(it.createdAt) ?: Instant.EPOCH }
        .thenBy { it.id }

    /** Done cards: newest completion first. Undated markers sink to the bottom. */
    private val DONE_ORDER = compareByDescending<Todo> { Buckets.instant(it.completedAt) ?: Instant.EPOCH }
        .thenBy { it.id }

    /**
     * Group `todos` for today. Open todos partition into exactly one card in the user's chosen
     * [mode] (order-preserving, empty bands elided); done todos finished TODAY (`instant(completedAt)`
     * is today in [zone]) append as one terminal "Done today" card.
     */
    fun group(todos: List<Todo>, mode: GroupMode, now: Instant, zone: ZoneId): List<TodoCard> {
        // Sorting once here is enough, because every grouping below keeps encounter order, so rows
        // inside each card follow ROW_ORDER.
        val open = todos.filter { it.isOpen }.sortedWith(ROW_ORDER)

        val cards = when (mode) {
            GroupMode.CATEGORY -> byLabel(open, Buckets.NO_CATEGORY, "category") { it.category }
            GroupMode.PARTY -> byLabel(open, Buckets.NO_PARTY, "party") { it.interestedParty }
            // Priorities outside PRIORITY_ORDER map to null, which is the trailing slot, so they
            // land in the "none" card instead of matching no slot.
            GroupMode.PRIORITY -> byFixedOrder(
                open, Buckets.PRIORITY_ORDER + listOf(null), "priority",
                keyOf = { t -> t.priority?.takeIf { it in Buckets.PRIORITY_ORDER } },
                slotKey = { it ?: "none" },
                titleOf = Buckets::priorityTitle,
            )
            // Each band rescans all open rows, so a row appears in whichever band Buckets.due
            // returns for it.
            GroupMode.DUE -> Buckets.Due.ORDER.mapNotNull { band ->
                val rows = open.filter { Buckets.due(it, now, zone) == band }
                if (rows.isEmpty()) null else TodoCard(band.key, band.title, rows)
            }
            GroupMode.EST -> byFixedOrder(
                open, Buckets.EST_ORDER, "est",
                keyOf = Buckets::estBucket, slotKey = { it }, titleOf = { it },
            )
            GroupMode.CREATED -> Buckets.Created.ORDER.mapNotNull { band ->
                val rows = open.filter { Buckets.created(it, now, zone) == band }
                if (rows.isEmpty()) null else TodoCard(band.key, band.title, rows)
            }
        }

        // Done rows use the same now and zone as the bands, so "today" matches the date bands
        // above.
        val doneToday = todos
            .filter { it.isDone && Buckets.isSameDay(Buckets.instant(it.completedAt), now, zone) }
            .sortedWith(DONE_ORDER)
        // The done card always comes last, after whichever mode's cards.
        return if (doneToday.isEmpty()) cards else cards + TodoCard("done:today", Buckets.DONE_TODAY, doneToday)
    }

    /**
     * Free-text titled folders (category / interested party), alphabetical case-insensitively,
     * with a terminal folder for rows missing the label, shown only when such rows exist.
     */
    private fun byLabel(
        open: List<Todo>,
        noneTitle: String,
        keyPrefix: String,
        label: (Todo) -> String?,
    ): List<TodoCard> {
        // Blank labels count as missing, so whitespace-only labels join the unlabeled folder.
        val (labeled, unlabeled) = open.groupBy { label(it)?.takeIf(String::isNotBlank) }.let { map ->
            map.filterKeys { it != null } to map[null]
        }
        // Case-sensitive tie-break keeps "Work" and "work" as separate folders in a stable order.
        val named = labeled.keys.filterNotNull().sortedWith(String.CASE_INSENSITIVE_ORDER.thenBy { it })
            .map { TodoCard("$keyPrefix:$it", it, labeled.getValue(it)) }
        return if (unlabeled == null) named else named + TodoCard("$keyPrefix:none", noneTitle, unlabeled)
    }

    /**
     * Closed-enum folders in their fixed ladder order. Slots without rows are elided.
     */
    private fun <T : Any?> byFixedOrder(
        open: List<Todo>,
        slots: List<T>,
        keyPrefix: String,
        keyOf: (Todo) -> T,
        slotKey: (T) -> String,
        titleOf: (T) -> String,
    ): List<TodoCard> {
        // groupBy keeps each slot's rows in their incoming ROW_ORDER.
        val grouped = open.groupBy(keyOf)
        return slots.mapNotNull { slot ->
            val rows = grouped[slot]
            if (rows.isNullOrEmpty()) null else TodoCard("$keyPrefix:${slotKey(slot)}", titleOf(slot), rows)
        }
    }
}
