package com.cynotro.alfred.admin

import kotlinx.serialization.Serializable

/** One admin warning: a code and its display text. */
@Serializable
data class AdminWarningDetail(
    val code: String = "",
    val text: String = "",
)
