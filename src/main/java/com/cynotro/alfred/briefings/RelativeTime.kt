package com.cynotro.alfred.briefings

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Relative timestamps for the feed: `just now`, `12m ago`, `3h ago`, `4d ago`, else `MMM d`. Pure over
 * an injected `now` so it is unit-testable without the clock.
 */
object RelativeTime {
    private const val MINUTE = 60_000L
    private const val HOUR = 60 * MINUTE
    private const val DAY = 24 * HOUR
    private val DATE: DateTimeFormatter = DateTimeFormatter.ofPattern("MMM d", Locale.US)

    /**
     * @param iso      the briefing's `createdAt` ISO-8601 instant.
     * @param nowMs    the current time in epoch millis (injected for testability).
     * @param zone     zone used only in the `MMM d` fallback.
     */
    fun format(iso: String?, nowMs: Long, zone: ZoneId = ZoneId.systemDefault()): String {
        val instant = parse(iso) ?: return ""
        val deltaMs = nowMs - instant.toEpochMilli()
        return when {
            deltaMs < MINUTE -> "just now"
            deltaMs < HOUR -> "${deltaMs / MINUTE}m ago"
            deltaMs < DAY -> "${deltaMs / HOUR}h ago"
            deltaMs < 7 * DAY -> "${deltaMs / DAY}d ago"
            else -> DATE.withZone(zone).format(instant)
        }
    }

    fun parse(iso: String?): Instant? {
        if (iso.isNullOrBlank()) return null
        return runCatching { Instant.parse(iso) }.getOrNull()
    }
}
