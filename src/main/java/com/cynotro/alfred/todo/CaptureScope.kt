package com.cynotro.alfred.todo

import kotlinx.coroutines.CoroutineScope

/**
 * Wraps a store's capture [block] so it can run in a coroutine scope.
 */
internal fun captureScope(block: suspend () -> TodoStore.Capture): suspend CoroutineScope.() -> TodoStore.Capture = { block() }
