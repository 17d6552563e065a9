package com.cynotro.alfred.data

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive

/** The string field [key] of a captured request body, or null when absent or null. */
internal fun JsonObject.string(key: String): String? = this[key]?.let { element ->
    runCatching { element.jsonPrimitive.contentOrNull() }.getOrNull()
}

/**
 * JsonNull is itself a JsonPrimitive whose content is the text "null", so without this check a
 * null field would read as that string.
 */
private fun JsonPrimitive.contentOrNull(): String? =
    if (this is JsonNull) null else content

/** A copy of the body with [keys] dropped. */
internal fun JsonObject.without(vararg keys: String): JsonObject =
    JsonObject(filterKeys { it !in keys })

/** A copy of the body with [key] set to [value]. */
internal fun JsonObject.with(key: String, value: String): JsonObject =
    JsonObject(toMutableMap().also { it[key] = JsonPrimitive(value) })
