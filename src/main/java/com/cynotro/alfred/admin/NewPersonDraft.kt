/*
 * Holds the fields for adding a person and turns them into a JSON body, trimming text and omitting
 * blank notes, call ids of zero or below, and a null preset.
 */
package com.cynotro.alfred.admin

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

@Serializable
data class NewPersonDraft(
    val name: String = "",
    val fromCallId: Int = 0,
    val notes: String = "",
    val preset: String? = null,
) {
    fun toBody(): JsonObject = buildJsonObject {
        put("display_name", name.trim())
        if (notes.isNotBlank()) put("notes", notes.trim())
        if (fromCallId > 0) put("from_call_id", fromCallId)
        preset?.let { put("preset", it) }
    }
}
