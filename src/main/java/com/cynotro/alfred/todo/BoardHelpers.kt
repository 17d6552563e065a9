package com.cynotro.alfred.todo

import com.cynotro.alfred.net.Todo
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.time.temporal.TemporalAdjusters
import java.util.Locale

/**
 * Pure helpers for the board: search matching, snooze resolution, the
 * quick-due chip math and the small date labels the cards and their detail
 * bar render. No Android or network dependencies.
 */
object BoardHelpers {

    /** Fixed, ordered day presets for the snooze picker (no user config). */
    val SNOOZE_DAYS = listOf(1, 3, 7, 30)

    /** The value of the "Alfred" category. */
    const val ALFRED_CATEGORY = "Alfred"

    /** Snoozed items quietly return to the backlog at this wall-clock time. */
    private val SNOOZE_AT = LocalTime.of(6, 0)

    // --- Search ----------------------------------------------------------------

    /** Matchable text for a todo: title, body, tags, category and recipient. */
    private fun haystack(t: Todo): String = buildList<String?> {
        add(t.displayTitle)
        add(t.title)
        add(t.aiTitle)
        add(t.rawText)
        add(t.body)
        add(t.category)
        add(t.interestedParty)
        // Each tag is added both bare and with a leading '#', so the words "urgent" and "#urgent"
        // both match a tag "urgent".
        t.tags.forEach { add("$it #$it") }
    }.filterNotNull().filter { it.isNotEmpty() }.joinToString("\n").lowercase()

    /**
     * True when [todo] matches the space-separated words in [query]; every word
     * must appear somewhere in the todo's text, case-insensitively. A blank
     * query matches everything.
     */
    fun matches(todo: Todo, query: String): Boolean {
        // Splitting on whitespace runs leaves an empty first element when the query starts with a
        // space; the filter drops it, so an all-space query counts as blank.
        val words = query.lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }
        if (words.isEmpty()) return true
        val hay = haystack(todo)
        // This is plain substring containment in any order, so "cat" matches "category" and "milk
        // buy" matches "buy milk".
        return words.all(hay::contains)
    }

    // --- Snooze ----------------------------------------------------------------

    /** True when [todo] is open and snoozed past [now] (hidden from the backlog). */
    fun isSnoozed(todo: Todo, now: Instant): Boolean {
        if (!todo.isOpen) return false
        // A missing, blank or unparseable snoozedUntil counts as not snoozed, so the item stays
        // visible.
        val until = Buckets.instant(todo.snoozedUntil) ?: return false
        return until.isAfter(now)
    }

    /**
     * The backlog's working set: todos to show and columns to count. With no
     * search query, snoozed items are hidden; when searching, matches are
     * shown whatever their snooze.
     */
    fun visible(todos: List<Todo>, now: Instant, query: String = ""): List<Todo> =
        if (query.isBlank()) todos.filterNot { isSnoozed(it, now) }
        else todos.filter { matches(it, query) }

    /** Open todos that aren't snoozed. */
    fun awakeOpen(todos: List<Todo>, now: Instant): List<Todo> =
        todos.filter { it.isOpen && !isSnoozed(it, now) }

    /** Snooze target: `[days]` whole zone days out, parked at 06:00 local. */
    fun snoozeUntil(days: Int, now: Instant, zone: ZoneId): String =
        LocalDate.ofInstant(now, zone)
            .plusDays(days.toLong())
            .atTime(SNOOZE_AT)
            .atZone(zone)
            .toInstant()
            .toString()
            .withMillis()

    /** Pads an ISO instant ending in Z to millisecond precision (".000Z") unless it already has it. */
    private fun String.withMillis() =
        if (Regex("""\.\d{3}Z$""").containsMatchIn(this)) this else removeSuffix("Z") + ".000Z"

    // --- Due presets -------------------------------------------------------------

    /** Quick-set due chips offered by the detail bar and the quick-add row. */
    enum class QuickDue(val key: String) {
        TODAY("today"), TOMORROW("tomorrow"), SHABBOS("shabbos");

        companion object {
            /**
             * An unknown key throws NoSuchElementException instead of falling back to a default.
             */
            fun fromKey(key: String): QuickDue = entries.first { it.key == key }
        }
    }

    /**
     * A resolved due for a quick chip: always a [date] (what groups the board);
     * [at] carries the exact instant when the preset implies one (Shabbos =
     * the Friday sunset moment).
     */
    data class Due(val date: LocalDate, val at: Instant? = null) {
        /** The wire `dueAt`: "2026-07-04" or the full utc-ms instant for Shabbos. */
        val wire: String
            get() = at?.toString()?.withMillis() ?: date.toString()

        /** The explicit dueAt: the Shabbos instant or end-of-day in [zone]. */
        fun dueAt(zone: ZoneId): String =
            (at ?: date.atTime(23, 59, 59).atZone(zone).toInstant()).toString().withMillis()
    }

    /**
     * Resolves a due chip to [Due]. Today = the zone date; Tomorrow = next
     * date; Shabbos = date + [Instant] of this Friday's sunset, rolling to
     * next week if it already passed.
     */
    fun quickDue(kind: QuickDue, now: Instant, zone: ZoneId): Due {
        val today = LocalDate.ofInstant(now, zone)
        return when (kind) {
            QuickDue.TODAY -> Due(today)
            QuickDue.TOMORROW -> Due(today.plusDays(1))
            QuickDue.SHABBOS -> {
                // Friday is taken in Sunset.SHABBOS_ZONE, not [zone], so the week rolls over on
                // that zone's calendar. nextOrSame keeps today on a Friday and moves a Saturday to
                // the following Friday.
                val friday = LocalDate.ofInstant(now, Sunset.SHABBOS_ZONE)
                    .with(TemporalAdjusters.nextOrSame(DayOfWeek.FRIDAY))
                val tonight = Sunset.on(friday)
                // Once Friday's sunset has passed, the chip moves to next Friday. At 8 PM on a
                // Friday with a 7:40 PM sunset, it gives the sunset seven days later.
                val at = if (tonight.isAfter(now)) tonight
                else Sunset.on(friday.plusWeeks(1))
                // The board date is the sunset instant's date in [zone], which can differ from
                // friday when the two zones are far apart.
                Due(LocalDate.ofInstant(at, zone), at)
            }
        }
    }

    // --- Labels --------------------------------------------------------------------

    private val CLOCK = DateTimeFormatter.ofPattern("h:mm a", Locale.US)
    /**
     * Locale.US pins the AM/PM marker and the month and weekday names, whatever the device locale.
     */
    private val WEEKDAY_TIME = DateTimeFormatter.ofPattern("EEE h:mm a", Locale.US)
    private val DATE_TIME = DateTimeFormatter.ofPattern("MMM d, h:mm a", Locale.US)

    /** Short clock time, e.g. "5:12 PM". Pure for tests; callers pass zone. */
    fun clock(at: Instant, zone: ZoneId): String = CLOCK.format(at.atZone(zone))

    /** "Fri night · 5:12 PM" — the due chip caption when set by Shabbos. */
    fun shabbosLabel(at: Instant, zone: ZoneId): String = "Fri night · ${clock(at, zone)}"

    /**
     * True when [at] is the board's sentinel "no particular time" due: the end
     * of the zone day, 23:59.
     */
    fun isEndOfDay(at: Instant, zone: ZoneId): Boolean {
        val local = at.atZone(zone).toLocalTime()
        // Seconds are ignored, so both 23:59:00 and the 23:59:59 written by Due.dueAt count as end
        // of day.
        return local.hour == 23 && local.minute == 59
    }

    /**
     * Compact snooze caption for cards/detail bar: "Sat 6:00 AM" within a week,
     * "Jul 17, 6:00 AM" beyond. Pure for tests; callers pass zone.
     */
    fun snoozeLabel(iso: String, now: Instant, zone: ZoneId): String {
        // An unparseable value is shown as the raw string rather than dropped.
        val at = Buckets.instant(iso) ?: return iso
        val local = at.atZone(zone)
        // The gap is counted in calendar days, not 24-hour spans. From Monday, a Saturday 06:00
        // snooze gives 5, so it reads "Sat 6:00 AM". A snooze that has passed gives a negative
        // count and falls to the dated form.
        val days = ChronoUnit.DAYS.between(LocalDate.ofInstant(now, zone), local.toLocalDate())
        return if (days in 0..6) WEEKDAY_TIME.format(local) else DATE_TIME.format(local)
    }
}
