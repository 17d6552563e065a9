package com.cynotro.alfred.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Successful claim response.
 */
@Serializable
data class PairClaimed(
    val ok: Boolean = true,
    val token: String,
    @SerialName("client_id") val clientId: Int? = null,
    val label: String? = null,
) {
    // Replaces the default data-class toString so the token is masked.
    override fun toString(): String =
        "PairClaimed(clientId=$clientId, label=$label, token=***)"
}
