package com.cynotro.alfred.quicknotes

import com.cynotro.alfred.net.QuickNote
import java.text.Normalizer
import java.util.Locale
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Pure helpers for the Quick Notes surface. No I/O, so the logic stays
 * trivially unit-testable.
 */
object QuickNotesLogic {

    /**
     * Pinned first, then most recently updated, then highest id.
     * `updatedAt` is compared as a string (missing values sort last).
     */
    fun sort(notes: List<QuickNote>): List<QuickNote> =
        notes.sortedWith(
            compareByDescending<QuickNote> { it.pinned }
                .thenByDescending { it.updatedAt ?: "" }
                .thenByDescending { it.id },
        )

    /**
     * Returns `true` when every whitespace-separated token in [query] is a
     * substring (case- and diacritic-folded) of the note's title and body
     * joined together. Empty query matches everything.
     */
    fun matches(note: QuickNote, query: String): Boolean {
        // Leading or trailing whitespace gives empty split pieces, which are dropped here.
        val tokens = fold(query).split(Regex("\\s+")).filter { it.isNotEmpty() }
        if (tokens.isEmpty()) return true
        // Tokens never contain whitespace, so the newline keeps a token from matching across the
        // end of the title and the start of the body.
        val hay = fold("${note.title ?: ""}\n${note.body}")
        return tokens.all { hay.contains(it) }
    }

    /** Keeps the notes that [matches] the query. */
    fun filter(notes: List<QuickNote>, query: String): List<QuickNote> =
        notes.filter { matches(it, query) }

    /**
     * Builds a partial-update JSON body. Each field is included ONLY when it
     * actually differs from [was]; an emptied title is sent as null.
     * Returns null when nothing changed; otherwise `if_updated_at` is added
     * when [was] has an `updatedAt`.
     */
    fun patchFor(was: QuickNote, title: String, body: String): JsonObject? {
        val out = LinkedHashMap<String, JsonElement>().apply {
            val t = title.replace(Regex("\\s+"), " ").trim()
            // A null and an empty previous title compare equal, so clearing an already untitled
            // note sends nothing.
            if (t != (was.title ?: "")) put("title", if (t.isEmpty()) JsonNull else JsonPrimitive(t))
            // Only trailing whitespace is dropped, so leading indentation in the body is kept.
            val b = body.trimEnd()
            if (b != was.body) put("body", JsonPrimitive(b))
        }
        // Checked before adding if_updated_at, so an edit that changes nothing returns null
        // instead of a body holding only the precondition.
        if (out.isEmpty()) return null
        was.updatedAt?.let { out["if_updated_at"] = JsonPrimitive(it) }
        return JsonObject(out)
    }

    /**
     * Pure check for "both title and body are blank".
     */
    fun isEmpty(title: String, body: String): Boolean =
        title.isBlank() && body.isBlank()

    /** Lower-cases + diacritic-strips so `"cafe"` matches `"Café"`. */
    private fun fold(s: String): String =
        Normalizer.normalize(s, Normalizer.Form.NFD)
            .replace("\\p{M}+".toRegex(), "")
            .lowercase(Locale.ROOT)
}
