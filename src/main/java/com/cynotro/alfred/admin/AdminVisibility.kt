package com.cynotro.alfred.admin

/** Resolved admin-portal access. Defaults grant no admin access until the server confirms
 * visibility. */
data class AdminVisibility(
    val isAdmin: Boolean = false,
    val features: Set<String> = emptySet(),
    val confirmed: Boolean = false,
    val clientId: Int? = null,
    val deployed: Boolean = true,
    val unauthorized: Boolean = false,
    val detail: String? = null,
    val checkedAt: Long? = null,
    val me: AdminMe? = null,
) {
    /**
     * The feature name must match exactly, including case.
     */
    fun has(feature: String) = features.contains(feature)
}
