package com.cynotro.alfred.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A quick note as delivered by the server. Only id is required; the snake_case keys map
 * through SerialName.
 */
@Serializable
data class QuickNote(
    val id: Int,
    val title: String? = null,
    val body: String = "",
    val pinned: Boolean = false,
    val source: String? = null,
    @SerialName("client_id") val clientId: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("updated_at") val updatedAt: String? = null,
) {
    /**
     * A placeholder not yet on the server: it carries the negative temporary id from
     * Outbox.tempIdFor.
     */
    val isPending: Boolean get() = id < 0
}
