/*
 * Decoded admin device-list reply; every field has a default, so keys missing from the reply
 * decode as true, zero or an empty list.
 */
package com.cynotro.alfred.admin

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AdminDevicesResponse(
    val ok: Boolean = true,
    val count: Int = 0,
    @SerialName("this_client_id") val thisClientId: Int = 0,
    @SerialName("admin_count") val adminCount: Int = 0,
    val devices: List<AdminDevice> = emptyList(),
)
