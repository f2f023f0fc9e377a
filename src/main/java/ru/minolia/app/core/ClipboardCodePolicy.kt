/*
 * Caps clipboard text at the parser's code length limit, both when copying it out and when
 * checking that one clipboard item still equals an imported code, comparing lengths before
 * building a string.
 */
package ru.minolia.app.core

object ClipboardCodePolicy {
    fun copyBounded(text: CharSequence): String? = text.takeIf { it.length <= ConnectionCodeParser.MAX_CODE_LENGTH }?.toString()

    fun isExactSingleItemMatch(
        itemCount: Int,
        currentText: CharSequence?,
        importedCode: String,
    ): Boolean = itemCount == 1 &&
        currentText != null &&
        importedCode.length <= ConnectionCodeParser.MAX_CODE_LENGTH &&
        currentText.length == importedCode.length &&
        currentText.length <= ConnectionCodeParser.MAX_CODE_LENGTH &&
        currentText.toString() == importedCode
}
