/*
 * Serializable home card; decoding fills absent fields with empty strings and sets alert to false.
 */
package com.cynotro.alfred.admin

import kotlinx.serialization.Serializable

@Serializable
data class HomeCard(
    val key: String = "",
    val title: String = "",
    val line: String = "",
    val alert: Boolean = false,
)
