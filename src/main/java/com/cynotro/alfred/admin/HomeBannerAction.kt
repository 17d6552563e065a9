package com.cynotro.alfred.admin

import kotlinx.serialization.Serializable

/**
 * Optional action for a home banner: a label plus optional [go] / [enable] values.
 */
@Serializable
data class HomeBannerAction(
    val label: String = "",
    val go: String? = null,
    val enable: String? = null,
)
