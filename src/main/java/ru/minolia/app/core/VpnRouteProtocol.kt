/*
 * Enumerates route protocols; nativeValue holds each one's lowercase string form.
 */
package ru.minolia.app.core

public enum class VpnRouteProtocol(public val nativeValue: String) {
    ANY(nativeValue = "any"),
    TCP(nativeValue = "tcp"),
    UDP(nativeValue = "udp"),
}
