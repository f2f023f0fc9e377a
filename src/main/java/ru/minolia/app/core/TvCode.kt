package ru.minolia.app.core

/**
 * The short numeric confirmation code used for linking a TV.
 */
object TvCode {
    const val DIGITS = 8

    /** Strips spaces, dashes and no-break spaces; null unless exactly [DIGITS] decimal digits remain. */
    fun normalize(input: String?): String? {
        // Null becomes empty and so returns null; "1234-5678" and "1234 5678" both normalize to
        // "12345678".
        val code = (input ?: "").filterNot { it == ' ' || it == '-' || it == '\u00A0' }
        return code.takeIf { it.length == DIGITS && it.all { c -> c in '0'..'9' } }
    }

    /** Display form: two groups of four. */
    fun format(code: String): String =
        if (code.length == DIGITS) "${code.take(4)} ${code.drop(4)}" else code
}
