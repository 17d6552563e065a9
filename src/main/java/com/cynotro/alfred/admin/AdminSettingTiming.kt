/*
 * Serializable pair of string settings, shim and gateway, both optional when decoded.
 */
package com.cynotro.alfred.admin

import kotlinx.serialization.Serializable

@Serializable
data class AdminSettingTiming(
    val shim: String = "",
    val gateway: String = ""
)
