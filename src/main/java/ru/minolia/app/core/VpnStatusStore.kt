/*
 * Process-wide holder that publishes the current VPN status, starting as DISCONNECTED; writers
 * call update and readers collect status.
 */
package ru.minolia.app.core

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object VpnStatusStore {
    private val mutableStatus = MutableStateFlow(VpnStatus(VpnConnectionState.DISCONNECTED))

    val status: StateFlow<VpnStatus> = mutableStatus.asStateFlow()

    fun update(
        state: VpnConnectionState,
        failure: VpnFailure? = null,
        reconnect: VpnReconnectProgress? = null,
    ) {
        // Building VpnStatus here makes an invalid combination throw before the flow changes; a
        // value equal to the current one does not notify collectors again.
        mutableStatus.value = VpnStatus(state, failure, reconnect)
    }
}
