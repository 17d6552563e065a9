package com.cynotro.alfred.admin

import kotlinx.serialization.Serializable

// A client reference: its id and a display label.
@Serializable
data class AdminClientRef(val id: Int, val label: String = "")
