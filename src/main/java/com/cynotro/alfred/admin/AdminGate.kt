package com.cynotro.alfred.admin

/**
 * Whether the network currently allows finishing a mutation.
 */
data class AdminGate(
    val offline: Boolean = false,
    val rateLimitedUntil: Long? = null,
) {
    /** Can a write be attempted at all? False while offline or rate limited. */
    val canMutate: Boolean get() = !offline && rateLimitedUntil == null
}
