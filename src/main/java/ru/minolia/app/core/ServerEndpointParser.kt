/*
 * Turns user text into a ServerEndpoint. It trims the text, then rejects it if it is empty,
 * overlong, or holds whitespace, NUL or URL separator characters. It splits the host from the port
 * and reads the host as a bracketed IPv6 literal, a dotted IPv4 literal, or a DNS name passed to
 * DnsNameNormalizer. A missing port becomes DEFAULT_PORT, and any failed step returns null instead
 * of throwing.
 */
package ru.minolia.app.core

import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress

/** Parses VPN server endpoints given as host, host:port or [ipv6]:port. */
internal object ServerEndpointParser {
    const val DEFAULT_PORT = 4433

    fun parse(input: String): ServerEndpoint? {
        input.trim().let {
            if (it.isEmpty() || it.length > MAX_ENDPOINT_LENGTH) return null
            if (it.any(Char::isWhitespace) || it.any { c -> c == '\u0000' || c == '/' || c == '\\' || c == '?' || c == '#' }) return null
            val host: String
            val portText: String
            if (it.startsWith('[')) {
                val close = it.indexOf(']')
                // Refuses "[]", a second '[' or ']', and any text after ']' other than ':'
                // followed by at least one character, so "[::1]:" and "[::1]x" both fail.
                if (close <= 1 || (close != it.lastIndex && (close + 2 > it.lastIndex || it[close + 1] != ':')) || it.indexOf('[', 1) >= 0 || it.indexOf(']', close + 1) >= 0) return null
                host = it.substring(1, close)
                portText = if (close == it.lastIndex) DEFAULT_PORT.toString() else it.substring(close + 2)
            } else {
                val colon = it.lastIndexOf(':')
                if (colon < 0) {
                    host = it
                    portText = DEFAULT_PORT.toString()
                } else {
                    // Unbracketed text may hold only one colon, so a bare IPv6 such as "::1" is
                    // refused, and so is an empty host such as ":443".
                    if (colon == 0 || it.indexOf(':') != colon) return null
                    host = it.substring(0, colon)
                    portText = it.substring(colon + 1)
                }
            }
            val port = parsePort(portText) ?: return null
            // The bracket test is repeated on the trimmed text because host no longer carries the
            // brackets.
            if (it.startsWith('[')) return ServerEndpoint(ServerHost.Numeric(parseIpv6Literal(host) ?: return null), port)
            parseIpv4Literal(host)?.let { return ServerEndpoint(ServerHost.Numeric(it), port) }
            if (host.all { c -> c.isDigit() || c == '.' }) return null
            return ServerEndpoint(ServerHost.Dns(DnsNameNormalizer.normalize(host) ?: return null), port)
        }
    }

    private fun parsePort(portText: String): Int? {
        // The five-digit cap and digit-only check come before toIntOrNull, and the range check
        // then rejects "0" and "65536".
        if (portText.isEmpty() || portText.length > 5 || !portText.all(Char::isDigit)) return null
        return portText.toIntOrNull()?.takeIf { it in 1..65535 }
    }

    private fun parseIpv4Literal(host: String): Inet4Address? {
        val parts = host.split('.')
        if (parts.size != 4) return null
        val bytes = ByteArray(4)
        parts.forEachIndexed { index, part ->
            if (part.isEmpty() || part.length > 3 || !part.all(Char::isDigit)) return null
            // Leading zeros are refused, so "08" fails while "0" passes.
            if (part.length > 1 && part.startsWith('0')) return null
            val value = part.toIntOrNull()?.takeIf { it in 0..255 } ?: return null
            bytes[index] = value.toByte()
        }
        // getByAddress with four bytes builds the address without any lookup.
        return InetAddress.getByAddress(bytes) as Inet4Address
    }

    private fun parseIpv6Literal(host: String): Inet6Address? {
        // Only hex digits, ':' and '.' reach getByName, with at least one ':' so that a hex-only name
        // is never looked up in DNS, and zone ids ('%') are refused.
        if ('%' in host || ':' !in host || host.any { !it.isDigit() && it.lowercaseChar() !in 'a'..'f' && it != ':' && it != '.' }) return null
        return runCatching { InetAddress.getByName(host) }.getOrNull() as? Inet6Address
    }
}
