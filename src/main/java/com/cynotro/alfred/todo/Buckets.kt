package com.cynotro.alfred.todo

import com.cynotro.alfred.net.Todo
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeParseException

/**
 * Frontend-computed grouping for todos: buckets derived purely from a todo's
 * timestamps relative to "now" in a fixed display zone. Pure logic with no
 * Android deps.
 */
object Buckets {

    /** Stable key + human title for a due-date bucket. */
    enum class Due(val key: String, val title: String) {
        OVERDUE("due:overdue", "Overdue"),
        TODAY("due:today", "Today"),
        TOMORROW("due:tomorrow", "Tomorrow"),
        THIS_WEEK("due:week", "This week"),
        LATER("due:later", "Later"),
        NONE("due:none", "No date");

        companion object {
            /**
             * This is the display order of the due sections. A missing timestamp falls under NONE,
             * which comes last.
             */
            val ORDER = listOf(OVERDUE, TODAY, TOMORROW, THIS_WEEK, LATER, NONE)
        }
    }

    /** Stable key + human title for an age bucket ("created N days ago"). */
    enum class Created(val key: String, val title: String) {
        TODAY("created:today", "Today"),
        YESTERDAY("created:yesterday", "Yesterday"),
        DAYS_2("created:2d", "2+ days ago"),
        DAYS_7("created:7d", "7+ days ago"),
        DAYS_30("created:30d", "30+ days ago");

        companion object {
            val ORDER = listOf(TODAY, YESTERDAY, DAYS_2, DAYS_7, DAYS_30)
        }
    }

    /** Bucket for todos with no category set. */
    const val NO_CATEGORY = "Uncategorized"

    /** Bucket for todos with no interested party ("for whom"). */
    const val NO_PARTY = "Nobody in particular"

    /** Synthetic bucket for rows in the "done today" window (not a date bucket). */
    const val DONE_TODAY = "Done today"

    /** Display + sort order for priority thread headers: most urgent first. */
    val PRIORITY_ORDER = listOf("urgent", "high", "normal", "low")

    /** Rank of a priority value for thread ordering; unknown/missing sorts last. */
    fun priorityRank(priority: String?): Int =
        PRIORITY_ORDER.indexOf(priority).let { if (it < 0) PRIORITY_ORDER.size else it }

    /** Title for a priority thread header; "No priority" for missing/unknown. */
    fun priorityTitle(priority: String?): String = when (priority) {
        "urgent" -> "Urgent"
        "high" -> "High"
        "normal" -> "Normal"
        "low" -> "Low"
        else -> NO_PRIORITY
    }

    /** Bucket for todos with no priority set. */
    const val NO_PRIORITY = "No priority"

    /** Estimate buckets in duration order. */
    val EST_ORDER = listOf("<1m", "1–5m", "5–10m", "10–30m", "30–60m", "1h+", UNESTIMATED)

    /** Bucket for todos with no estimate. */
    const val UNESTIMATED = "Unestimated"

    /** The todo's estimate bucket, or [UNESTIMATED] when unset/unknown. */
    fun estBucket(todo: Todo): String = todo.estBucket?.takeIf { it in EST_ORDER } ?: UNESTIMATED

    /** The todo's due bucket (by its `due_at`) relative to [now] in [zone]. */
    fun due(todo: Todo, now: Instant, zone: ZoneId): Due =
        due(instant(todo.dueAt), now, zone)

    /**
     * Bucket for a due instant: overdue if strictly before [now]; otherwise by the
     * zone-local calendar distance between the due date and today (today, tomorrow,
     * within 7 days, later). No due date -> [Due.NONE].
     */
    fun due(at: Instant?, now: Instant, zone: ZoneId): Due {
        if (at == null) return Due.NONE
        // The overdue check runs before the day checks, so a due time earlier today is OVERDUE,
        // not TODAY.
        if (at.isBefore(now)) return Due.OVERDUE
        val today = LocalDate.ofInstant(now, zone)
        val dueDay = LocalDate.ofInstant(at, zone)
        return when {
            dueDay == today -> Due.TODAY
            dueDay == today.plusDays(1) -> Due.TOMORROW
            // THIS_WEEK covers days 2 through 7 inclusive. From a Monday, next Monday is THIS_WEEK
            // and the Tuesday after is LATER.
            !dueDay.isAfter(today.plusDays(7)) -> Due.THIS_WEEK
            else -> Due.LATER
        }
    }

    /** The todo's age bucket (by its `created_at`) relative to [now] in [zone]. */
    fun created(todo: Todo, now: Instant, zone: ZoneId): Created =
        created(instant(todo.createdAt), now, zone)

    /**
     * Bucket for a creation instant by zone-local calendar days since it was
     * made: same day -> [Created.TODAY], one day -> yesterday, then +2d / +7d /
     * +30d thresholds. Missing timestamp -> [Created.TODAY].
     */
    fun created(at: Instant?, now: Instant, zone: ZoneId): Created {
        if (at == null) return Created.TODAY
        val days = LocalDate.ofInstant(now, zone)
            .toEpochDay() - LocalDate.ofInstant(at, zone).toEpochDay()
        return when {
            // A creation time in the future gives a negative count and is bucketed as TODAY.
            days <= 0 -> Created.TODAY
            days == 1L -> Created.YESTERDAY
            // The thresholds give 2–6 days as DAYS_2, 7–29 as DAYS_7 and 30 or more as DAYS_30.
            days <= 6 -> Created.DAYS_2
            days <= 29 -> Created.DAYS_7
            else -> Created.DAYS_30
        }
    }

    /** True when [at] falls on the same zone-local calendar day as [now]. */
    fun isSameDay(at: Instant?, now: Instant, zone: ZoneId): Boolean =
        at != null && LocalDate.ofInstant(at, zone) == LocalDate.ofInstant(now, zone)

    /** Parses an ISO-8601 instant string, or null for null/blank/unparseable input. */
    fun instant(iso: String?): Instant? {
        if (iso.isNullOrBlank()) return null
        return try {
            // A date-only string such as "2026-07-04" fails Instant.parse and yields null.
            Instant.parse(iso)
        } catch (e: DateTimeParseException) {
            null
        }
    }
}
