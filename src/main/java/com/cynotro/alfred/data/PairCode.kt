package com.cynotro.alfred.data

/** Pair-code normalization: a typed code may arrive with the dash, spaces, or lowercase. */
object PairCode {
    const val LENGTH = 8

    /** Unambiguous alphabet: no 0/1/O/I/L. */
    const val ALPHABET = "23456789ABCDEFGHJKMNPQRSTUVWXYZ"

    /** Returns the canonical 8-char code, or null when it cannot be one. */
    fun normalize(raw: String?): String? {
        // Uppercasing first lets lowercase input match the alphabet, e.g. "abcd-2345" becomes
        // "ABCD2345".
        val code = (raw ?: "").uppercase()
            .filterNot { it == '-' || it.isWhitespace() }
        // Null when the length isn't 8 or any character, such as a typed 0, is outside the
        // alphabet.
        return code.takeIf { it.length == LENGTH && it.all(ALPHABET::contains) }
    }

    /** The display form: `ABCD-2345`. */
    fun display(code: String): String =
        if (code.length == LENGTH) "${code.substring(0, 4)}-${code.substring(4)}" else code
}
