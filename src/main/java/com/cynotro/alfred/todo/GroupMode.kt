package com.cynotro.alfred.todo

/**
 * How the task list is grouped. Each mode is identified by its stored [key].
 */
enum class GroupMode(val key: String) {
    /**
     * Keys are stored, so changing one makes saved values fall back to DEFAULT.
     */
    CATEGORY("category"),
    PRIORITY("priority"),
    PARTY("party"),
    DUE("due"),
    EST("est"),
    CREATED("created");

    companion object {
        val DEFAULT = CATEGORY
        // Unknown/absent → default.
        fun fromKey(key: String?) = entries.firstOrNull { it.key == key } ?: DEFAULT
    }
}
