package com.cynotro.alfred.admin

import kotlinx.serialization.Serializable

/**
 * Response to a device revoke: the device, whether it changed, an optional
 * summary and the revocation timing.
 */
@Serializable
data class AdminDeviceRevokedResponse(
    val ok: Boolean = true,
    val device: AdminDevice,
    val changed: Boolean = false,
    val summary: String? = null,
    val effective: AdminRevocationTiming = AdminRevocationTiming()
)
