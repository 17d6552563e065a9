/*
 * Serializable per-label counts; label must be present, while a missing open_count or total
 * decodes as 0.
 */
package com.cynotro.alfred.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LabelCount(
    val label: String,
    @SerialName("open_count") val openCount: Int = 0,
    val total: Int = 0,
)
