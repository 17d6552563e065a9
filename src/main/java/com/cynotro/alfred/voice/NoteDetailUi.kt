package com.cynotro.alfred.voice

import android.content.Context
import com.cynotro.alfred.R
import com.cynotro.alfred.briefings.RelativeTime
import com.cynotro.alfred.net.Note
import com.cynotro.alfred.net.NoteEvent

/**
 * Resolvers for the note-detail screen's derived state: countdowns, stamps, intent and source
 * labels, and the `·`-joined metadata line.
 */
object NoteDetailUi {
    /** Time source for [now]; replaceable so callers can be tested against a fixed timestamp. */
    internal var clock: () -> Long = System::currentTimeMillis

    /**
     * This reads through clock on every call, so a replaced clock takes effect at once.
     */
    fun now(): Long = clock()

    /**
     * The right-hand stamp for an event: a countdown built by [inSeconds] for a still-pending
     * event, or the event's relative timestamp once it is no longer pending.
     */
    fun stamp(
        event: NoteEvent,
        nowMs: Long,
        inSeconds: (Int) -> String,
        now: String,
    ): String =
        if (event.pending) {
            // Both branches read event.at: it is the deadline while the event is pending and the
            // event time afterwards.
            val left = secondsLeft(event.at, nowMs)
            // 0s left shows the "now" text rather than a literal "0s".
            if (left > 0) inSeconds(left) else now
        } else {
            // This uses the same nowMs as the countdown branch, so one render measures against a
            // single time reference.
            RelativeTime.format(event.at, nowMs)
        }

    /**
     * Seconds left until the ISO timestamp [iso], or `0` if the deadline has already passed or
     * can't be parsed.
     */
    fun secondsLeft(iso: String?, nowMs: Long): Int {
        // A null or unparsable timestamp returns 0, so stamp shows the "now" text for a pending
        // event instead of a countdown.
        val target = RelativeTime.parse(iso)?.toEpochMilli() ?: return 0
        return secondsLeftMs(target, nowMs)
    }

    /**
     * Seconds left until [untilMs], given the current time [nowMs]. Never negative: a past or
     * missing deadline gives zero.
     */
    fun secondsLeftMs(untilMs: Long?, nowMs: Long): Int {
        // A missing deadline gives 0 just like a past one, so callers can't tell the two apart
        // from the result.
        if (untilMs == null) return 0
        // Example: untilMs 10_500 and nowMs 9_000 give a delta of 1_500, which rounds up to 2
        // seconds. A delta of exactly 1_000 gives 1, and a delta of 1 also gives 1.
        val delta = untilMs - nowMs
        // Round up so a partial second still counts as a full one.
        return if (delta > 0L) ((delta + 999L) / 1000L).toInt() else 0
    }

    /** The intent → badge-label resolution ("Note" / "Task" / "Todo" / "Question"). Null for an
     * unknown intent. */
    fun intentLabel(context: Context, intent: String?): String? = when (intent) {
        "note" -> context.getString(R.string.note_intent_note)
        "task" -> context.getString(R.string.note_intent_task)
        "todo" -> context.getString(R.string.note_intent_todo)
        "question" -> context.getString(R.string.note_intent_question)
        else -> null
    }

    /**
     * "Note · voice · 2h ago" — the `·`-joined metadata line. Each part drops out when null or
     * blank rather than leaving a stray separator.
     */
    fun meta(vararg parts: String?): String = parts.filterNot { it.isNullOrBlank() }.joinToString(" · ")

    /** Convenience: build the meta line from a real [Note], its resolved intent label and source,
     * and the note's creation time relative to [nowMs]. */
    fun meta(note: Note, intentLabel: String?, nowMs: Long, source: String? = note.source): String =
        meta(intentLabel, source, RelativeTime.format(note.createdAt, nowMs))

    /**
     * The source label for a "from" line — substitutes the resolved SMS label for `"sms"`,
     * leaving any other value as-is.
     */
    fun sourceLabel(context: Context, source: String?): String? = when (source) {
        "sms" -> context.getString(R.string.note_source_sms)
        else -> source
    }

    /** The source label for a list row: the resolved SMS label for an `"sms"` source, null for
     * any other source. */
    fun rowSourceLabel(context: Context, source: String?): String? = when (source) {
        "sms" -> context.getString(R.string.note_source_sms)
        else -> null
    }

    /** Whether [note] has reached a terminal state. */
    fun isTerminal(note: Note): Boolean = note.isTerminal
}
