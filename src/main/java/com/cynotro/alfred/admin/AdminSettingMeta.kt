/*
 * Serializable update metadata read from JSON keys updated_at and updated_by; updated_by may be
 * null or absent.
 */
package com.cynotro.alfred.admin

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AdminSettingMeta(
    @SerialName("updated_at") val updatedAt: String = "",
    @SerialName("updated_by") val updatedBy: String? = null,
)
