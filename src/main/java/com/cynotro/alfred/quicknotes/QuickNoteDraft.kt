/*
 * Holds a note's title and body, either of which may be null.
 */
package com.cynotro.alfred.quicknotes

data class QuickNoteDraft(val title: String?, val body: String?)
