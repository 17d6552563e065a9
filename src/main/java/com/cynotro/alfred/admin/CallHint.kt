/*
 * Holds a serializable call hint, mapping snake_case JSON keys onto camelCase properties.
 */
package com.cynotro.alfred.admin

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON lacking a key decodes to an empty string or zero.
 */
@Serializable
data class CallHint(
    val kind: String = "",
    @SerialName("caller_id") val callerId: Int = 0,
    @SerialName("display_name") val displayName: String = "",
    val detail: String = ""
)
