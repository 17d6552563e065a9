package com.cynotro.alfred.admin

/**
 * One-shot signals the admin screens react to.
 */
sealed class AdminEvent {
    /** The key is no longer an admin: leave the console and explain. */
    data object LostAdmin : AdminEvent()
}
