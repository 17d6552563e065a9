/*
 * Serializable caller record; a missing display_name field decodes as an empty string.
 */
package com.cynotro.alfred.admin

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CallCaller(
    val id: Int,
    @SerialName("display_name") val displayName: String = "",
)
