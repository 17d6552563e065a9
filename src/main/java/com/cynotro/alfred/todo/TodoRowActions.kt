package com.cynotro.alfred.todo

import com.cynotro.alfred.net.Todo

/** Callbacks for a todo row. */
interface TodoRowActions {
    fun onOpen(todo: Todo)
    fun onToggle(todo: Todo, done: Boolean)
    fun onAddHere(card: TodoCard)

    /** Long-press on a todo row; does nothing by default. */
    fun onLongPress(todo: Todo) {}
}
