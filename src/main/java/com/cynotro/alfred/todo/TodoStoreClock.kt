package com.cynotro.alfred.todo

/** Default wall-clock source for [TodoStore]. */
internal val todoStoreClock: () -> Long = { System.currentTimeMillis() }
