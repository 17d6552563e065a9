/*
 * Serializable record of optional target fields: missing keys decode to null, and the review flag
 * maps to the needs_review key and defaults to false.
 */
package com.cynotro.alfred.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class NoteTarget(
    val kind: String? = null,
    val id: String? = null,
    val url: String? = null,
    val project: String? = null,
    @SerialName("needs_review") val needsReview: Boolean = false,
)
