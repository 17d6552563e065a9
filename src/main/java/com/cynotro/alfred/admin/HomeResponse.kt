/*
 * Home payload; the defaults let missing JSON keys decode as ok true with empty lists.
 */
package com.cynotro.alfred.admin

import kotlinx.serialization.Serializable

@Serializable
data class HomeResponse(
    val ok: Boolean = true,
    val strip: List<HomeStripItem> = emptyList(),
    val banners: List<HomeBannerItem> = emptyList(),
    val cards: List<HomeCard> = emptyList(),
)
