package com.cynotro.alfred.quick

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.core.os.bundleOf
import com.cynotro.alfred.R
import com.cynotro.alfred.todo.BoardHelpers
import com.cynotro.alfred.todo.NewTodoFragment

/**
 * The app's destinations, addressable by name.
 *
 * Each entry is reachable either through its activity alias or through an `alfred://` URI; [of]
 * resolves an incoming intent to the matching entry.
 */
enum class QuickAction(
    private val uri: String,
    /** The activity alias class name that launches this destination. */
    val alias: String,
    val destination: Int,
) {
    NEW_TODO("alfred://todo/new", "com.cynotro.alfred.NewTodoAlias", R.id.newTodoFragment),

    /** New-task entry pre-set to the Alfred category. */
    NEW_ALFRED_TODO("alfred://todo/alfred", "com.cynotro.alfred.NewAlfredTodoAlias", R.id.newTodoFragment),

    TODO_LIST("alfred://todo", "com.cynotro.alfred.TodoListAlias", R.id.todoListFragment),

    VOICE_NOTE("alfred://note", "com.cynotro.alfred.VoiceNoteAlias", R.id.voiceNoteFragment),

    /** Quick notes list. */
    NOTES("alfred://notes", "com.cynotro.alfred.NotesAlias", R.id.notesFragment),
    ;

    /**
     * Start arguments for the destination: the new-task entries set `stay`, and [NEW_ALFRED_TODO]
     * additionally pre-tags the form with the Alfred category.
     */
    fun args(): Bundle? = when (this) {
        NEW_TODO -> bundleOf(NewTodoFragment.ARG_STAY to true)
        NEW_ALFRED_TODO -> bundleOf(NewTodoFragment.ARG_STAY to true, NewTodoFragment.ARG_CATEGORY to BoardHelpers.ALFRED_CATEGORY)
        else -> null
    }

    companion object {
        const val SCHEME = "alfred"

        /** Bound the digits so the id fits an Int. */
        private val TODO_ID = Regex("[0-9]{1,9}")

        /** The action behind [intent], or null when it isn't one of ours. */
        fun of(intent: Intent): QuickAction? {
            intent.component?.className?.let { cls ->
                entries.firstOrNull { it.alias == cls }?.let { return it }
            }
            val data = intent.data ?: return null
            if (data.scheme != SCHEME) return null
            val uri = normalise(data)
            return entries.firstOrNull { it.uri == uri }
        }

        /** The task id an `alfred://todo/<id>` link names, or null for any other URI. */
        fun todoId(uri: Uri?): Int? {
            if (uri?.scheme != SCHEME || uri.host != "todo") return null
            val path = uri.path.orEmpty().trim('/')
            if (path.matches(TODO_ID).not()) return null
            return path.toIntOrNull()?.takeIf { it > 0 }
        }

        private fun normalise(uri: Uri): String = "$SCHEME://${uri.host.orEmpty()}${uri.path.orEmpty()}"
    }
}
