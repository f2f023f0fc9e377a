/*
 * Lists the states a VPN connection can be in, including an error state.
 */
package ru.minolia.app.core

enum class VpnConnectionState {
    DISCONNECTED,
    CONNECTING,
    RECONNECTING,
    CONNECTED,
    STOPPING,
    ERROR,
}
