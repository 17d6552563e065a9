/*
 * Serializable health snapshot; missing JSON keys decode as ok false, null db, t3 and
 * parse_pending, and an empty failing list.
 */
package com.cynotro.alfred.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Health(
    val ok: Boolean = false,
    val db: Boolean? = null,
    val t3: Boolean? = null,
    val failing: List<String> = emptyList(),
    @SerialName("parse_pending") val parsePending: Int? = null,
)
