package com.cynotro.alfred.admin

/** One page of call history. */
data class CallsPage(
    val calls: List<AdminCall> = emptyList(),
)
