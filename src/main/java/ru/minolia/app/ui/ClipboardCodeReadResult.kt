/*
 * Outcome of a clipboard code read: nothing, too long, or the text.
 */
package ru.minolia.app.ui

sealed interface ClipboardCodeReadResult {
    data object Empty : ClipboardCodeReadResult

    data object TooLong : ClipboardCodeReadResult

    class Value(
        val text: String,
    ) : ClipboardCodeReadResult
}
