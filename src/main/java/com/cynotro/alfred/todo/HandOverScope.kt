package com.cynotro.alfred.todo

import kotlinx.coroutines.CoroutineScope

/**
 * Wraps [handOver] as a block that can run in a coroutine scope.
 */
internal fun handOverScope(handOver: suspend () -> Unit): suspend CoroutineScope.() -> Unit = { handOver() }
