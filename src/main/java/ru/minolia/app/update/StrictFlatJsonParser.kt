/*
 * Parses one flat JSON object whose values may only be strings or non-negative integers, and
 * returns them in input order as a map of JsonAtom values. The parse method walks a single shared
 * cursor over the char array, handing off to the string and number readers and to the consume,
 * expect and skipWhitespace helpers, each of which reads and advances that index. Any deviation
 * throws StrictJsonException with an OtaManifestError reason, including unknown or repeated keys,
 * nested values, trailing text and malformed escapes. The index is never reset, so a second parse
 * on the same instance starts at the end of input and fails.
 */
package ru.minolia.app.update

internal class StrictFlatJsonParser(
    private val input: CharArray,
    private val allowedFields: Set<String>
) {
    /**
     * Shared cursor; every reader leaves it just past the characters it consumed.
     */
    private var index = 0

    fun parse(): Map<String, JsonAtom> {
        val values = LinkedHashMap<String, JsonAtom>()
        skipWhitespace()
        expect('{')
        skipWhitespace()
        // An empty object is accepted only if nothing but whitespace follows it.
        if (consume('}')) {
            requireEnd()
            return values
        }

        while (true) {
            val key = parseString()
            // Keys are checked against the allow-list and for duplicates before their value is
            // read, so an unknown key fails even if its value is malformed.
            if (key !in allowedFields) fail(OtaManifestError.UNKNOWN_FIELD)
            if (values.containsKey(key)) fail(OtaManifestError.DUPLICATE_FIELD)
            skipWhitespace()
            expect(':')
            skipWhitespace()
            // Anything not starting with a quote is read as an unsigned integer, so true, null,
            // negative numbers and nested objects all fail there.
            values[key] = when (peek()) {
                '"' -> JsonAtom.Text(parseString())
                else -> JsonAtom.Unsigned(parseUnsigned())
            }
            skipWhitespace()
            if (consume('}')) {
                requireEnd()
                return values
            }
            expect(',')
            skipWhitespace()
        }
    }

    private fun parseUnsigned(): Long {
        if (index >= input.size || input[index] !in '0'..'9') fail(OtaManifestError.INVALID_JSON)
        // Rejects leading zeros such as 007, while a lone 0 passes.
        if (input[index] == '0' && index + 1 < input.size && input[index + 1] in '0'..'9') {
            fail(OtaManifestError.INVALID_JSON)
        }
        var value = 0L
        while (index < input.size && input[index] in '0'..'9') {
            val digit = (input[index] - '0').toLong()
            // Keeps value*10+digit within Long.MAX_VALUE: after 922337203685477580, a 7 yields
            // exactly Long.MAX_VALUE, but an 8 fails.
            if (value > (Long.MAX_VALUE - digit) / 10L) fail(OtaManifestError.INVALID_JSON)
            value = value * 10L + digit
            index += 1
        }
        // Fractions, exponents and signs right after the digits are refused instead of being left
        // for the caller to trip over.
        if (index < input.size && input[index] in setOf('.', 'e', 'E', '+', '-')) {
            fail(OtaManifestError.INVALID_JSON)
        }
        return value
    }

    private fun parseString(): String {
        expect('"')
        val result = StringBuilder()
        while (index < input.size) {
            val character = input[index++]
            when {
                character == '"' -> return result.toString()
                character == '\\' -> appendEscape(result)
                // Raw control characters below 0x20 must be escaped inside strings.
                character.code < 0x20 -> fail(OtaManifestError.INVALID_JSON)
                // Unescaped surrogates must arrive as a high-low pair; a lone low surrogate fails.
                character.isHighSurrogate() -> appendSurrogatePair(result, character)
                character.isLowSurrogate() -> fail(OtaManifestError.INVALID_JSON)
                else -> result.append(character)
            }
        }
        fail(OtaManifestError.INVALID_JSON)
    }

    private fun appendEscape(result: StringBuilder) {
        if (index >= input.size) fail(OtaManifestError.INVALID_JSON)
        when (val escaped = input[index++]) {
            '"', '\\', '/' -> result.append(escaped)
            'b' -> result.append('\b')
            'f' -> result.append('\u000c')
            'n' -> result.append('\n')
            'r' -> result.append('\r')
            't' -> result.append('\t')
            'u' -> appendUnicodeEscape(result)
            else -> fail(OtaManifestError.INVALID_JSON)
        }
    }

    private fun appendUnicodeEscape(result: StringBuilder) {
        val first = readHexCharacter()
        if (first.isHighSurrogate()) {
            if (index + 2 > input.size || input[index] != '\\' || input[index + 1] != 'u') {
                fail(OtaManifestError.INVALID_JSON)
            }
            index += 2
            val second = readHexCharacter()
            if (!second.isLowSurrogate()) fail(OtaManifestError.INVALID_JSON)
            result.append(first).append(second)
        } else if (first.isLowSurrogate()) {
            fail(OtaManifestError.INVALID_JSON)
        } else {
            result.append(first)
        }
    }

    private fun appendSurrogatePair(result: StringBuilder, first: Char) {
        if (index >= input.size || !input[index].isLowSurrogate()) fail(OtaManifestError.INVALID_JSON)
        result.append(first).append(input[index++])
    }

    private fun readHexCharacter(): Char {
        if (index + 4 > input.size) fail(OtaManifestError.INVALID_JSON)
        var value = 0
        repeat(4) {
            // Because fail returns Nothing, it can serve as the elvis fallback.
            val digit = input[index++].digitToIntOrNull(16) ?: fail(OtaManifestError.INVALID_JSON)
            value = value * 16 + digit
        }
        return value.toChar()
    }

    private fun peek(): Char? = input.getOrNull(index)

    private fun requireEnd() {
        skipWhitespace()
        if (index != input.size) fail(OtaManifestError.INVALID_JSON)
    }

    private fun expect(expected: Char) {
        if (!consume(expected)) fail(OtaManifestError.INVALID_JSON)
    }

    private fun consume(expected: Char): Boolean {
        if (index < input.size && input[index] == expected) {
            index += 1
            return true
        }
        return false
    }

    private fun skipWhitespace() {
        while (index < input.size && input[index] in charArrayOf(' ', '\t', '\r', '\n')) index += 1
    }

    private fun fail(error: OtaManifestError): Nothing = throw StrictJsonException(error)
}
