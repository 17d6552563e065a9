/*
 * Serializable setting options: JSON key unknown_caller_policy decodes to a list of strings, empty
 * when the key is missing.
 */
package com.cynotro.alfred.admin

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AdminSettingOptions(
    @SerialName("unknown_caller_policy") val unknownCallerPolicy: List<String> = emptyList(),
)
