/*
 * Holds label counts for parties, categories and tags; each list defaults to empty when absent.
 */
package com.cynotro.alfred.net

import kotlinx.serialization.Serializable

@Serializable
data class TodosMeta(
    val parties: List<LabelCount> = emptyList(),
    val categories: List<LabelCount> = emptyList(),
    val tags: List<LabelCount> = emptyList(),
)
