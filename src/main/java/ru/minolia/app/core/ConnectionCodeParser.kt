/*
 * Turns a pasted connection code into a VpnLaunchConfig. parse checks length, prefix and base64url
 * alphabet, decodes and requires the canonical unpadded encoding, then strictly decodes UTF-8 into
 * a char array. That array goes to a hand-written JSON reader that accepts only the six known
 * fields, each at most once. The collected profile is then checked for missing fields and version
 * 1 before VpnConfigValidator.normalize builds the config. Decoded bytes and chars are zero-filled
 * after use.
 */
package ru.minolia.app.core

import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets
import java.util.Base64

object ConnectionCodeParser {
    const val PREFIX = "MINOLIA1."
    /**
     * Applies to the raw input before trimming, so surrounding whitespace counts too;
     * ClipboardCodePolicy uses the same cap.
     */
    const val MAX_CODE_LENGTH = 4096
    /**
     * Cap on decoded bytes; 2048 bytes need about 2731 base64url characters, well inside the input
     * cap.
     */
    private const val MAX_DECODED_JSON_LENGTH = 2048
    /**
     * Serves both as the whitelist of keys the JSON reader accepts and as the set that must all be
     * present.
     */
    private val REQUIRED_FIELDS = setOf(
        "version",
        "server_address",
        "tls_server_name",
        "token_id",
        "token_secret",
        "allow_private_egress",
    )

    /**
     * Checks run cheapest first and return at the first failure. Example: "MINOLIA1.e30" decodes
     * to "{}", which parses but then fails with MISSING_FIELD.
     */
    fun parse(input: String): ConnectionCodeParseResult {
        if (input.length > MAX_CODE_LENGTH) {
            return ConnectionCodeParseResult.Failure(ConnectionCodeError.TOO_LONG)
        }
        val code = input.trim()
        if (code.isEmpty()) {
            return ConnectionCodeParseResult.Failure(ConnectionCodeError.REQUIRED)
        }
        if (!code.startsWith(PREFIX)) {
            return ConnectionCodeParseResult.Failure(ConnectionCodeError.INVALID_PREFIX)
        }
        val encoded = code.substring(PREFIX.length)
        // One leftover character in a base64 group cannot encode a whole byte, so a length of 4n+1
        // is never valid.
        if (encoded.isEmpty() || encoded.length % 4 == 1) {
            return ConnectionCodeParseResult.Failure(ConnectionCodeError.INVALID_ENCODING)
        }
        // Only the unpadded base64url alphabet is allowed, so '=', '+', '/' and inner whitespace
        // all fail here.
        if (!encoded.all { it in 'A'..'Z' || it in 'a'..'z' || it in '0'..'9' || it == '-' || it == '_' }) {
            return ConnectionCodeParseResult.Failure(ConnectionCodeError.INVALID_ENCODING)
        }

        // Restores padding for the JDK decoder: 3 leftover characters get one '=', 2 get two, 0
        // get none.
        val paddedBase64url = encoded + "=".repeat((4 - encoded.length % 4) % 4)
        val decoded = runCatching { Base64.getUrlDecoder().decode(paddedBase64url) }.getOrNull()
            ?: return ConnectionCodeParseResult.Failure(ConnectionCodeError.INVALID_ENCODING)
        if (decoded.size > MAX_DECODED_JSON_LENGTH) {
            decoded.fill(0)
            return ConnectionCodeParseResult.Failure(ConnectionCodeError.PAYLOAD_TOO_LARGE)
        }
        // Reject non-canonical encodings.
        if (Base64.getUrlEncoder().withoutPadding().encodeToString(decoded) != encoded) {
            // Example: "e31" has set spare bits in its last character; if the decoder accepts it,
            // it yields "{}", which re-encodes as "e30", so the mismatch is rejected.
            decoded.fill(0)
            return ConnectionCodeParseResult.Failure(ConnectionCodeError.INVALID_ENCODING)
        }

        // Malformed or unmappable UTF-8 is reported instead of replaced, and the text is copied
        // into a CharArray so it can be wiped afterwards.
        val payload = try {
            StandardCharsets.UTF_8
                .newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(decoded))
                .let { decodedBuffer ->
                    CharArray(decodedBuffer.remaining()).also(decodedBuffer::get)
                }
        } catch (_: Exception) {
            decoded.fill(0)
            return ConnectionCodeParseResult.Failure(ConnectionCodeError.INVALID_ENCODING)
        } finally {
            // Runs on both success and failure, so the decoded bytes are zeroed once decoding
            // ends.
            decoded.fill(0)
        }

        // The char payload is wiped after parsing whatever the outcome, including exceptions.
        return try {
            parsePayload(payload)
        } finally {
            payload.fill('\u0000')
        }
    }

    /**
     * Errors are checked in order: JSON structure first, then missing fields, then version, then
     * config validation.
     */
    private fun parsePayload(payload: CharArray): ConnectionCodeParseResult {
        val profile = try {
            StrictProfileJsonParser(payload).parse()
        } catch (failure: ProfileJsonException) {
            return ConnectionCodeParseResult.Failure(failure.error)
        }
        // An empty object, or one lacking any key, gets MISSING_FIELD; unknown and duplicate keys
        // were already rejected by the reader.
        if ((REQUIRED_FIELDS - profile.keys).isNotEmpty()) {
            return ConnectionCodeParseResult.Failure(ConnectionCodeError.MISSING_FIELD)
        }
        // The reader stores Int.MIN_VALUE for any number other than a bare 1, e.g. 2 or 1.0, so
        // those end here.
        if (profile.version != 1) {
            return ConnectionCodeParseResult.Failure(ConnectionCodeError.UNSUPPORTED_VERSION)
        }
        // After the key check every field holds a value, so the orEmpty and false defaults only
        // satisfy nullability; a null from normalize means the values were rejected.
        val config = VpnConfigValidator.normalize(
            serverAddress = profile.serverAddress.orEmpty(),
            serverName = profile.tlsServerName.orEmpty(),
            tokenId = profile.tokenId.orEmpty(),
            token = profile.tokenSecret.orEmpty(),
            allowPrivateEgress = profile.allowPrivateEgress ?: false,
        ) ?: return ConnectionCodeParseResult.Failure(ConnectionCodeError.INVALID_CONFIGURATION)
        return ConnectionCodeParseResult.Success(config)
    }

    /**
     * Filled while reading; keys records which names appeared, whatever their values turned out to
     * be.
     */
    private class ParsedProfile {
        val keys = mutableSetOf<String>()
        var version: Int? = null
        var serverAddress: String? = null
        var tlsServerName: String? = null
        var tokenId: String? = null
        var tokenSecret: String? = null
        var allowPrivateEgress: Boolean? = null
    }

    /**
     * Unwinds from anywhere in the reader to parsePayload with the error to report.
     */
    private class ProfileJsonException(val error: ConnectionCodeError) : Exception()

    /**
     * Single-pass reader with one cursor, index. It accepts one flat object whose values are
     * strings, a boolean, or a number for version; nested values, null and trailing text fail.
     */
    private class StrictProfileJsonParser(private val input: CharArray) {
        private var index = 0

        fun parse(): ParsedProfile {
            val profile = ParsedProfile()
            skipWhitespace()
            expect('{')
            skipWhitespace()
            // An empty object is accepted here; the caller reports the missing keys.
            if (consume('}')) {
                requireEnd(profile)
                return profile
            }
            while (true) {
                val key = parseString()
                // Unknown keys fail before their value is read, so field order does not matter but
                // exact spelling does.
                if (key !in REQUIRED_FIELDS) {
                    fail(ConnectionCodeError.UNKNOWN_FIELD)
                }
                if (!profile.keys.add(key)) {
                    fail(ConnectionCodeError.DUPLICATE_FIELD)
                }
                skipWhitespace()
                expect(':')
                skipWhitespace()
                when (key) {
                    // Any number other than a bare 1 is consumed and reported as an unsupported version.
                    "version" -> profile.version = if (consume('1')) {
                        // After a leading 1, further digits, a fraction or an exponent make a
                        // different number, e.g. 12 or 1e0, which is skipped and marked
                        // unsupported.
                        if (index < input.size && input[index] in ".eE0123456789") {
                            while (index < input.size && input[index] in "+-0123456789.eE") index++
                            Int.MIN_VALUE
                        } else {
                            1
                        }
                    } else {
                        // A value not starting with '-' or a digit, such as the string "1", is
                        // malformed rather than unsupported.
                        if (index >= input.size || (input[index] != '-' && !input[index].isDigit())) {
                            fail(ConnectionCodeError.INVALID_JSON)
                        }
                        // The rest of the token is skipped without conversion, and every such
                        // number maps to Int.MIN_VALUE.
                        while (index < input.size && input[index] in "-+0123456789.eE") index++
                        Int.MIN_VALUE
                    }
                    "server_address" -> profile.serverAddress = parseString()
                    "tls_server_name" -> profile.tlsServerName = parseString()
                    "token_id" -> profile.tokenId = parseString()
                    "token_secret" -> profile.tokenSecret = parseString()
                    "allow_private_egress" -> profile.allowPrivateEgress = parseBoolean()
                }
                skipWhitespace()
                // After each value the object either closes or needs a comma; a trailing comma
                // makes parseString fail on '}'.
                if (consume('}')) break
                expect(',')
                skipWhitespace()
            }
            requireEnd(profile)
            return profile
        }

        /**
         * Literals are matched exactly and case-sensitively; "trueish" matches true here and then
         * fails at the comma check.
         */
        private fun parseBoolean(): Boolean = when {
            consumeLiteral("true") -> true
            consumeLiteral("false") -> false
            else -> fail(ConnectionCodeError.INVALID_JSON)
        }

        /**
         * Used for keys and string values alike: it reads from the opening quote to the closing
         * one, rejecting raw control characters and unpaired surrogates.
         */
        private fun parseString(): String {
            expect('"')
            val result = StringBuilder()
            while (true) {
                if (index >= input.size) fail(ConnectionCodeError.INVALID_JSON)
                val char = input[index++]
                when {
                    char == '"' -> return result.toString()
                    char == '\\' -> appendEscape(result)
                    // JSON forbids unescaped characters below U+0020, such as a raw newline.
                    char.code < 0x20 -> fail(ConnectionCodeError.INVALID_JSON)
                    char.isHighSurrogate() -> appendSurrogatePair(result, char)
                    char.isLowSurrogate() -> fail(ConnectionCodeError.INVALID_JSON)
                    else -> result.append(char)
                }
            }
        }

        /**
         * Handles the character after a backslash; only JSON's escapes are allowed, so \x or \'
         * fail.
         */
        private fun appendEscape(result: StringBuilder) {
            if (index >= input.size) fail(ConnectionCodeError.INVALID_JSON)
            when (val escaped = input[index++]) {
                '"', '\\', '/' -> result.append(escaped)
                'b' -> result.append('\b')
                'f' -> result.append('\u000C')
                'n' -> result.append('\n')
                'r' -> result.append('\r')
                't' -> result.append('\t')
                'u' -> appendUnicodeEscape(result)
                else -> fail(ConnectionCodeError.INVALID_JSON)
            }
        }

        private fun appendUnicodeEscape(result: StringBuilder) {
            val first = readHexCharacter()
            when {
                first.isHighSurrogate() -> {
                    // Guards the two-character lookahead; readHexCharacter checks its own four
                    // digits.
                    if (index + 2 > input.size || input[index] != '\\' || input[index + 1] != 'u') {
                        fail(ConnectionCodeError.INVALID_JSON)
                    }
                    index += 2
                    val second = readHexCharacter()
                    if (!second.isLowSurrogate()) fail(ConnectionCodeError.INVALID_JSON)
                    result.append(first).append(second)
                }
                first.isLowSurrogate() -> fail(ConnectionCodeError.INVALID_JSON)
                else -> result.append(first)
            }
        }

        /**
         * Raw surrogates must appear as an adjacent high-then-low pair in the array.
         */
        private fun appendSurrogatePair(result: StringBuilder, first: Char) {
            if (index >= input.size || !input[index].isLowSurrogate()) {
                fail(ConnectionCodeError.INVALID_JSON)
            }
            result.append(first).append(input[index++])
        }

        /**
         * Reads exactly four hex digits, e.g. 0041 gives 0x41, 'A'; the result never exceeds
         * 0xFFFF, so it fits one Char.
         */
        private fun readHexCharacter(): Char {
            if (index + 4 > input.size) fail(ConnectionCodeError.INVALID_JSON)
            var value = 0
            repeat(4) {
                val digit = input[index++].digitToIntOrNull(16) ?: fail(ConnectionCodeError.INVALID_JSON)
                value = value * 16 + digit
            }
            return value.toChar()
        }

        /**
         * Only whitespace may follow the closing brace.
         */
        private fun requireEnd(profile: ParsedProfile) {
            skipWhitespace()
            if (index != input.size) fail(ConnectionCodeError.INVALID_JSON)
        }

        private fun expect(expected: Char) {
            if (!consume(expected)) fail(ConnectionCodeError.INVALID_JSON)
        }

        private fun consume(expected: Char): Boolean {
            if (index >= input.size || input[index] != expected) return false
            index++
            return true
        }

        /**
         * The cursor moves only on a full match, so parseBoolean can try false after true fails.
         */
        private fun consumeLiteral(expected: String): Boolean {
            val end = index + expected.length
            if (end > input.size) return false
            for (offset in expected.indices) {
                if (input[index + offset] != expected[offset]) return false
            }
            index = end
            return true
        }

        private fun skipWhitespace() {
            // Only space, tab, CR and LF count, as in JSON; other Unicode spaces are malformed.
            while (index < input.size && (input[index] == ' ' || input[index] == '\t' || input[index] == '\r' || input[index] == '\n')) {
                index++
            }
        }

        /**
         * Returns Nothing, so it can stand in elvis and when branches that need a value.
         */
        private fun fail(error: ConnectionCodeError): Nothing = throw ProfileJsonException(error)
    }
}
