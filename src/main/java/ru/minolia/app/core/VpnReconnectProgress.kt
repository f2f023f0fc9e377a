/*
 * Progress of one reconnect attempt. The constructor throws unless attempt lies in 1..limit, so a
 * limit of 3 allows attempts 1 to 3.
 */
package ru.minolia.app.core

data class VpnReconnectProgress(
    val attempt: Int,
    val limit: Int,
    val triggerFailure: VpnFailure,
    val initialConnect: Boolean = false,
) {
    init {
        require(limit > 0) { "Reconnect limit must be positive" }
        require(attempt in 1..limit) { "Reconnect attempt is invalid" }
    }
}
