/*
 * Checks raw VPN launch fields in a fixed order (server address, server name, token id, token) and
 * reports only the first failure as a VpnConfigError, or null when all pass. Each field is trimmed
 * before its checks. normalize runs validate first, then parses the address and name again to
 * build a VpnLaunchConfig with trimmed id and token; it returns null if any step fails. The token
 * must be base64, in either the URL-safe or standard alphabet with optional padding, and must
 * decode to exactly 32 bytes.
 */
package ru.minolia.app.core

import java.util.Base64

/** Validates and normalizes VPN launch settings. */
object VpnConfigValidator {
    private const val MAX_TOKEN_TEXT_LENGTH = 512
    private const val MAX_TOKEN_ID_LENGTH = 64

    fun validate(
        serverAddress: String,
        serverName: String,
        tokenId: String,
        token: String
    ): VpnConfigError? {
        val normalizedAddress = serverAddress.trim()
        val normalizedName = serverName.trim()
        val normalizedTokenId = tokenId.trim()
        val normalizedToken = token.trim()

        if (normalizedAddress.isEmpty()) return VpnConfigError.SERVER_ADDRESS_REQUIRED
        val endpoint = ServerEndpointParser.parse(normalizedAddress)
            ?: return VpnConfigError.SERVER_ADDRESS_INVALID
        if (!ServerEndpointTrustPolicy.isAllowed(endpoint)) {
            return VpnConfigError.SERVER_ADDRESS_NOT_PUBLIC
        }

        if (normalizedName.isEmpty()) return VpnConfigError.SERVER_NAME_REQUIRED
        if (DnsNameNormalizer.normalize(normalizedName) == null) {
            return VpnConfigError.SERVER_NAME_INVALID
        }

        if (normalizedTokenId.isEmpty()) return VpnConfigError.TOKEN_ID_REQUIRED
        // Token id: at most 64 characters, only ASCII letters, digits, '.', '_' and '-'; for
        // example 'key-1.a_B' passes and 'key 1' fails on the space.
        if (
            normalizedTokenId.length > MAX_TOKEN_ID_LENGTH ||
            normalizedTokenId.any { char ->
                char !in 'a'..'z' &&
                    char !in 'A'..'Z' &&
                    char !in '0'..'9' &&
                    char != '.' &&
                    char != '_' &&
                    char != '-'
            }
        ) {
            return VpnConfigError.TOKEN_ID_INVALID
        }

        if (normalizedToken.isEmpty()) return VpnConfigError.TOKEN_REQUIRED
        if (!normalizedToken.isValidBase64Token()) {
            return VpnConfigError.TOKEN_INVALID
        }

        return null
    }

    fun normalize(
        serverAddress: String,
        serverName: String,
        tokenId: String,
        token: String,
        allowPrivateEgress: Boolean = false,
    ): VpnLaunchConfig? {
        if (validate(serverAddress, serverName, tokenId, token) != null) return null
        val endpoint = ServerEndpointParser.parse(serverAddress) ?: return null
        val normalizedName = DnsNameNormalizer.normalize(serverName) ?: return null
        return VpnLaunchConfig(
            serverEndpoint = endpoint,
            serverName = normalizedName,
            tokenId = tokenId.trim(),
            token = token.trim(),
            allowPrivateEgress = allowPrivateEgress,
        )
    }

    private fun String.isValidBase64Token(): Boolean {
        if (length > MAX_TOKEN_TEXT_LENGTH) return false
        // Do not ignore whitespace inside the secret. Any embedded space or
        // line break is a user input error, not data that should be repaired.
        if (any(Char::isWhitespace)) return false
        // A length of 4n+1 cannot encode whole bytes, so it is rejected before decoding; lengths
        // 4n+2 and 4n+3 get '=' padding below.
        if (length % 4 == 1) return false

        // For example, 43 characters give (4 - 3) % 4 = 1 '=' and become 44; a length of 44 gives
        // (4 - 0) % 4 = 0 and gets nothing added.
        val padded = this + "=".repeat((4 - length % 4) % 4)
        // Tries the URL-safe alphabet first and falls back to the standard one; if both throw, the
        // token is invalid.
        val decoded = runCatching { Base64.getUrlDecoder().decode(padded) }
            .recoverCatching { Base64.getDecoder().decode(padded) }
            .getOrNull()
            ?: return false
        val isAccessKey = decoded.size == 32
        // Zeroes the decoded key bytes before returning so the secret does not stay in this array.
        decoded.fill(0)
        return isAccessKey
    }
}
