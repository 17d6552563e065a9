/*
 * Represents a to-do record exchanged as JSON through kotlinx.serialization, with SerialName
 * mapping snake_case keys such as due_at onto camelCase properties. Time values stay as raw
 * strings and are not parsed here. Only id lacks a default, so every other key may be absent from
 * the payload.
 */
package com.cynotro.alfred.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The generated serializer requires an id key, so an object without one fails to decode, while
 * other absent keys take the defaults below.
 */
@Serializable
data class Todo(
    val id: Int,
    @SerialName("display_title") val displayTitle: String = "(untitled)",
    // May be null; displayTitle is always present.
    val title: String? = null,
    // AI-proposed title, nullable.
    @SerialName("ai_title") val aiTitle: String? = null,
    @SerialName("title_source") val titleSource: String? = null,
    @SerialName("raw_text") val rawText: String? = null,
    val body: String? = null,
    val status: String = "open",
    val priority: String? = null,
    @SerialName("interested_party") val interestedParty: String? = null,
    val category: String? = null,
    val tags: List<String> = emptyList(),
    @SerialName("due_at") val dueAt: String? = null,
    @SerialName("snoozed_until") val snoozedUntil: String? = null,
    @SerialName("est_minutes") val estMinutes: Int? = null,
    @SerialName("est_bucket") val estBucket: String? = null,
    @SerialName("project_id") val projectId: Int? = null,
    val project: String? = null,
    val source: String? = null,
    @SerialName("source_ref") val sourceRef: String? = null,
    @SerialName("parse_state") val parseState: String = "none",
    @SerialName("needs_review") val needsReview: Boolean = false,
    @SerialName("client_id") val clientId: String? = null,
    @SerialName("sort_order") val sortOrder: Double? = null,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("updated_at") val updatedAt: String? = null,
    @SerialName("completed_at") val completedAt: String? = null,
    @SerialName("comment_count") val commentCount: Int = 0,
    @SerialName("open_question") val openQuestion: OpenQuestion? = null,
) {
    // Comparison is exact and case-sensitive, so a missing status, which defaults to "open",
    // counts as open, while any value other than "open" or "done" leaves both flags false.
    val isOpen: Boolean get() = status == "open"
    val isDone: Boolean get() = status == "done"
    /** True when there is no title of its own but an AI-proposed one exists. */
    val hasAiTitle: Boolean get() = title == null && aiTitle != null
}
