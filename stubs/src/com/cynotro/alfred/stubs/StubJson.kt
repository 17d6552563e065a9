/*
 * Stand-in for the owner's Alfred server (stubs/), not part of the app: the JSON and time helpers of
 * the stand-in server. See StubServer.kt.
 */
package com.cynotro.alfred.stubs

import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

/** The one timestamp format on the wire: ISO-8601 UTC, milliseconds, `Z`. */
private val STAMP: DateTimeFormatter =
    DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)

internal fun stampOf(t: Instant): String = STAMP.format(t)

/** A wire instant, or a `YYYY-MM-DD` date as its midnight UTC; null when it is neither. */
internal fun instantOf(s: String?): Instant? {
    if (s == null) return null
    return runCatching { Instant.parse(s) }.getOrNull()
        ?: runCatching { LocalDate.parse(s).atStartOfDay(ZoneOffset.UTC).toInstant() }.getOrNull()
}

/** Later than [since] (as instants when both parse, else as strings); always true without a [since]. */
internal fun String.after(since: String?): Boolean {
    if (since == null) return true
    val a = instantOf(this)
    val b = instantOf(since)
    return if (a != null && b != null) a.isAfter(b) else this > since
}

/** A seed duration such as `45s`, `20m`, `3h` or `2d`. */
internal fun durationOf(spec: String): Duration {
    val n = spec.dropLast(1).trim().toLong()
    return when (spec.last()) {
        's' -> Duration.ofSeconds(n)
        'm' -> Duration.ofMinutes(n)
        'h' -> Duration.ofHours(n)
        'd' -> Duration.ofDays(n)
        else -> error("bad duration in the seed: $spec")
    }
}

/** Any plain value as JSON; null stays null, so [obj] leaves the key out. */
internal fun json(v: Any?): JsonElement? = when (v) {
    null -> null
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject(v.entries.mapNotNull { (k, x) -> json(x)?.let { k.toString() to it } }.toMap())
    is Iterable<*> -> JsonArray(v.map { json(it) ?: JsonNull })
    else -> error("no JSON for ${v.javaClass}")
}

/** A JSON object from pairs in order; null values are left out (the app's Json wants no null for a value). */
internal fun obj(vararg pairs: Pair<String, Any?>): JsonObject =
    JsonObject(pairs.mapNotNull { (k, v) -> json(v)?.let { k to it } }.toMap())

internal fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
internal fun JsonObject.int(key: String): Int? = (this[key] as? JsonPrimitive)?.takeIf { !it.isString }?.intOrNull
internal fun JsonObject.bool(key: String): Boolean? = (this[key] as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull
internal fun JsonObject.strings(key: String): List<String>? =
    (this[key] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
internal fun JsonObject.objects(key: String): List<JsonObject> =
    (this[key] as? JsonArray)?.filterIsInstance<JsonObject>().orEmpty()

/** True when the key is present with JSON null (a PATCH that clears the field). */
internal fun JsonObject.isNull(key: String): Boolean = this[key] is JsonNull
