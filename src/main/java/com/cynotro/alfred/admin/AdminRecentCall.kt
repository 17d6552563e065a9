/*
 * Serializable model of one recent call; missing JSON fields default to an empty start time or
 * null duration and disposition.
 */
package com.cynotro.alfred.admin

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AdminRecentCall(
    val id: Int,
    @SerialName("started_at") val startedAt: String = "",
    @SerialName("duration_s") val durationS: Int? = null,
    val disposition: String? = null,
)
