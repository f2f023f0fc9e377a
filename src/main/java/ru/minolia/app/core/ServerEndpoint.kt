/*
 * Turns a server host and port into "host:port" text and brackets IPv6 literals.
 */
package ru.minolia.app.core

import java.net.Inet6Address
import java.net.InetAddress

internal const val MAX_DNS_LABEL_LENGTH = 63

class ServerEndpoint(
    val host: ServerHost,
    val port: Int
) {
    /**
     * Numeric hosts go through formatSocketAddress, and DNS hosts use their ASCII name.
     */
    fun normalizedText(): String = when (host) {
        is ServerHost.Numeric -> formatSocketAddress(host.address, port)
        is ServerHost.Dns -> "${host.asciiName}:$port"
    }
}

internal const val MAX_ENDPOINT_LENGTH = 259
internal const val MAX_DNS_NAME_LENGTH = 253

fun formatSocketAddress(address: InetAddress, port: Int): String {
    val host = address.hostAddress
    return if (address is Inet6Address) "[$host]:$port" else "$host:$port"
}
