package com.cynotro.alfred.push

/**
 * A parsed `type=briefing` data push. The message carries no briefing body,
 * only optional identifiers.
 */
data class PushWake(
    val briefingId: Int?,
    val kind: String?,
    val todoId: Int?,
) {
    companion object {
        const val TYPE_BRIEFING = "briefing"

        /**
         * Parses an FCM `data` map. Returns a [PushWake] ONLY when `type=briefing`;
         * any other type is `null`. Reads `briefing_id` / `kind` / `todo_id`;
         * absent or unparsable optional fields are `null`.
         */
        fun parse(data: Map<String, String?>): PushWake? {
            // A missing type also gives null.
            if (data["type"] != TYPE_BRIEFING) return null
            // Values are trimmed first, so " 12 " gives 12. A blank kind or a non-numeric id
            // becomes null.
            return PushWake(
                briefingId = data["briefing_id"]?.trim()?.toIntOrNull(),
                kind = data["kind"]?.trim()?.ifEmpty { null },
                todoId = data["todo_id"]?.trim()?.toIntOrNull(),
            )
        }
    }
}
