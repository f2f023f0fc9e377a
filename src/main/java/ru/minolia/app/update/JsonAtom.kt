package ru.minolia.app.update

/**
 * A manifest value is only ever a string or a non-negative integer; anything else fails in the
 * parser before it could become an atom.
 */
internal sealed interface JsonAtom {
    data class Text(val value: String) : JsonAtom

    data class Unsigned(val value: Long) : JsonAtom
}
