/*
 * Holds one grant for kotlinx.serialization; keys absent from the input fall back to the defaults.
 */
package com.cynotro.alfred.admin

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * t3Mapped defaults to null, so an absent key stays distinct from an explicit false.
 */
@Serializable
data class AdminGrant(
    @SerialName("project_id") val projectId: Int = 0,
    val name: String = "",
    val scope: String = "",
    @SerialName("t3_mapped") val t3Mapped: Boolean? = null,
)
