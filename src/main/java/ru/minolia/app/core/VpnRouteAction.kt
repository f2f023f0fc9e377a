/*
 * Enumerates route actions, each with its lowercase string in nativeValue.
 */
package ru.minolia.app.core

public enum class VpnRouteAction(public val nativeValue: String) {
    VPN(nativeValue = "vpn"),
    DIRECT(nativeValue = "direct"),
    AUTO(nativeValue = "auto"),
    BLOCK(nativeValue = "block"),
}
