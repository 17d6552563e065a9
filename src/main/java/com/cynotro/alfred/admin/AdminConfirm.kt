package com.cynotro.alfred.admin

// A pending "are you sure" prompt shown as a dialog.
data class AdminConfirm(
    val title: String,
    val body: String,
    val positive: String,
    val destructive: Boolean = true,
)
