/*
 * Holds an optional value with loading and error state, all defaulting to empty.
 */
package com.cynotro.alfred.admin

// =====================================================================
// Small generic state holder.
// =====================================================================

data class Loadable<T>(
    val value: T? = null,
    val loading: Boolean = false,
    val error: AdminError? = null,
) {
    /**
     * False once any value exists, even while loading again.
     */
    val isFirstLoad: Boolean get() = loading && value == null
}
