package com.cynotro.alfred.data

/** What one pass over the outbox did. */
data class DrainReport(
  val sent: Int = 0,
  val rejected: Int = 0,
  val remaining: Int = 0,
  /** Non-null when the pass was blocked. */
  val blocked: String? = null,
  /** Mutations that got through in this pass. */
  val applied: List<OutboxApplied> = emptyList(),
) {
  /** Whether anything was sent or rejected. */
  val didWork: Boolean get() = sent > 0 || rejected > 0
}
