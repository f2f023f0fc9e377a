/*
 * Converts a VPN launch profile to a compact binary form and back. Both directions pass through
 * VpnConfigValidator.normalize, so only normalized values are written or returned. The layout is a
 * four-byte magic, one version byte, four fields (endpoint, server name, token id, token) and a
 * final private-egress flag byte. Each field is a two-byte length followed by UTF-8 bytes.
 * Invalid, oversized, truncated or trailing input gives null instead of an exception, and
 * temporary byte copies of fields are zeroed after use.
 */
package ru.minolia.app.core

import java.nio.BufferUnderflowException
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets

object VpnProfileCodec {
    private val MAGIC = byteArrayOf('L'.code.toByte(), 'I'.code.toByte(), 'M'.code.toByte(), 'P'.code.toByte())
    private const val VERSION: Byte = 1
    const val MAX_PLAINTEXT_LENGTH = 2048
    /**
     * Per-field byte limits shared by encode and readUtf8. Both reject a field that is empty or
     * longer than its limit, so anything encode writes passes decode's length checks.
     */
    private const val MAX_ENDPOINT_BYTES = 259
    private const val MAX_TLS_NAME_BYTES = 253
    private const val MAX_TOKEN_ID_BYTES = 64
    private const val MAX_TOKEN_BYTES = 512

    fun encode(config: VpnLaunchConfig): ByteArray? {
        val valid = VpnConfigValidator.normalize(
            serverAddress = config.serverEndpoint.normalizedText(),
            serverName = config.serverName,
            tokenId = config.tokenId,
            token = config.token,
            allowPrivateEgress = config.allowPrivateEgress,
        ) ?: return null
        val parts = listOf(
            valid.serverEndpoint.normalizedText().toByteArray(StandardCharsets.UTF_8),
            valid.serverName.toByteArray(StandardCharsets.UTF_8),
            valid.tokenId.toByteArray(StandardCharsets.UTF_8),
            valid.token.toByteArray(StandardCharsets.UTF_8),
        )
        try {
            val limits = intArrayOf(
                MAX_ENDPOINT_BYTES,
                MAX_TLS_NAME_BYTES,
                MAX_TOKEN_ID_BYTES,
                MAX_TOKEN_BYTES,
            )
            if (parts.indices.any { parts[it].isEmpty() || parts[it].size > limits[it] }) return null
            // Example: a 15-byte endpoint, 11-byte name, 8-byte token id and 32-byte token give 4
            // + 1 + (17 + 13 + 10 + 34) + 1 = 80 bytes.
            val size = MAGIC.size + 1 + parts.sumOf { 2 + it.size } + 1
            if (size > MAX_PLAINTEXT_LENGTH) return null
            return ByteBuffer.allocate(size).apply {
                put(MAGIC)
                put(VERSION)
                parts.forEach {
                    putShort(it.size.toShort())
                    put(it)
                }
                put(if (valid.allowPrivateEgress) 1.toByte() else 0.toByte())
            }.array()
        } finally {
            // Wipe the intermediate copies of the profile fields
            parts.forEach { it.fill(0) }
        }
    }

    fun decode(plaintext: ByteArray): VpnLaunchConfig? {
        if (plaintext.isEmpty() || plaintext.size > MAX_PLAINTEXT_LENGTH) return null
        return try {
            val buffer = ByteBuffer.wrap(plaintext)
            val magic = ByteArray(MAGIC.size)
            // Input shorter than the header throws BufferUnderflowException here or at the version
            // read, and the catch below turns that into null.
            buffer.get(magic)
            val matches = magic.contentEquals(MAGIC)
            magic.fill(0)
            if (!matches || buffer.get() != VERSION) return null
            val endpoint = readUtf8(buffer, MAX_ENDPOINT_BYTES) ?: return null
            val serverName = readUtf8(buffer, MAX_TLS_NAME_BYTES) ?: return null
            val tokenId = readUtf8(buffer, MAX_TOKEN_ID_BYTES) ?: return null
            val token = readUtf8(buffer, MAX_TOKEN_BYTES) ?: return null
            // Exactly the flag byte must remain, so any bytes after the token are rejected.
            if (buffer.remaining() != 1) return null
            val allowPrivateEgress = when (buffer.get()) {
                0.toByte() -> false
                1.toByte() -> true
                else -> return null
            }
            VpnConfigValidator.normalize(endpoint, serverName, tokenId, token, allowPrivateEgress)
        } catch (exception: BufferUnderflowException) {
            null
        }
    }

    private fun readUtf8(buffer: ByteBuffer, maxLength: Int): String? {
        if (buffer.remaining() < 2) return null
        // Masking with 0xffff reads the prefix as unsigned. A prefix of 0x8000 becomes 32768 and
        // fails the range check instead of going negative.
        val length = buffer.short.toInt() and 0xffff
        if (length !in 1..maxLength || buffer.remaining() < length) return null
        val bytes = ByteArray(length)
        return try {
            buffer.get(bytes)
            // The decoder reports malformed bytes instead of replacing them, so invalid UTF-8 in
            // any field makes the whole decode return null.
            StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes))
                .toString()
        } catch (exception: Exception) {
            null
        } finally {
            bytes.fill(0)
        }
    }
}
