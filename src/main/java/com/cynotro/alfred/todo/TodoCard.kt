package com.cynotro.alfred.todo

import com.cynotro.alfred.net.Todo

/**
 * Presentation model for one context card: a category key, its display title and the todos in it.
 */
data class TodoCard(
    /** The category this card groups by. */
    val key: String,
    /** Display label. */
    val title: String,
    /** The todos in this card. */
    val todos: List<Todo>,
) { val count: Int get() = todos.size }
