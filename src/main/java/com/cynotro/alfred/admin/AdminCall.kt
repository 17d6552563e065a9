/*
 * Holds one call record that kotlinx.serialization decodes, mapping snake_case JSON keys onto
 * camelCase properties.
 */
package com.cynotro.alfred.admin

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id has no default, so input that lacks any other key still decodes: missing text becomes
 * empty, missing flags false, and the rest null.
 */
@Serializable
data class AdminCall(
    val id: Int,
    @SerialName("started_at") val startedAt: String = "",
    @SerialName("ended_at") val endedAt: String? = null,
    @SerialName("duration_s") val durationS: Int? = null,
    val known: Boolean = false,
    val caller: CallCaller? = null,
    @SerialName("ani_display") val aniDisplay: String = "",
    @SerialName("can_add") val canAdd: Boolean = false,
    val disposition: String? = null,
    val hint: CallHint? = null,
)
