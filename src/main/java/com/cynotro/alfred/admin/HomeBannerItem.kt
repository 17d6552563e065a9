/*
 * Serializable home banner entry; any field missing when decoded takes its default, so tone
 * becomes "warn".
 */
package com.cynotro.alfred.admin

import kotlinx.serialization.Serializable

@Serializable
data class HomeBannerItem(
    val key: String = "",
    val tone: String = "warn",
    val text: String = "",
    val action: HomeBannerAction = HomeBannerAction(),
)
