/*
 * Immutable VPN status that refuses inconsistent combinations of state, failure and reconnect
 * progress.
 */
package ru.minolia.app.core

data class VpnStatus(
    val state: VpnConnectionState,
    val failure: VpnFailure? = null,
    val reconnect: VpnReconnectProgress? = null,
) {
    init {
        // For example, CONNECTED with progress, or RECONNECTING without it, throws
        // IllegalArgumentException.
        require((state == VpnConnectionState.RECONNECTING) == (reconnect != null)) {
            "Reconnect progress must match reconnecting state"
        }
        // Only non-reconnecting states may carry a failure.
        require(state != VpnConnectionState.RECONNECTING || failure == null) {
            "Reconnect state cannot expose a final failure"
        }
    }
}
