/*
 * Serializable record of three text fields, each empty when absent.
 */
package com.cynotro.alfred.admin

import kotlinx.serialization.Serializable

@Serializable
data class AdminRevocationTiming(
    val admin: String = "",
    val actions: String = "",
    val todo: String = "",
)
