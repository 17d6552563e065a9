/*
 * One strip entry; missing JSON keys decode to empty strings and level "unknown".
 */
package com.cynotro.alfred.admin

import kotlinx.serialization.Serializable

@Serializable
data class HomeStripItem(
    val key: String = "",
    val label: String = "",
    val level: String = "unknown",
    val note: String = "",
)
