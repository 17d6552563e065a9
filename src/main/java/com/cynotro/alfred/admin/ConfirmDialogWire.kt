package com.cynotro.alfred.admin

import kotlinx.serialization.Serializable

/**
 * Text for a confirm dialog.
 */
@Serializable
data class ConfirmDialogWire(
    val title: String = "",
    val body: String = "",
    val button: String = "",
    val danger: Boolean = true,
)
