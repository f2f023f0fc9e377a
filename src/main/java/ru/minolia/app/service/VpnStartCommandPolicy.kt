package ru.minolia.app.service

/**
 * Pure classification of `onStartCommand` actions.
 *
 * The explicit connect and disconnect actions and the system VPN binding action
 * map directly. A restore, or a start without an action, connects only while the
 * user still wants the VPN connected. Any other action wakes nothing.
 */
internal object VpnStartCommandPolicy {

    /**
     * This is the platform's VpnService service interface action.
     */
    const val SYSTEM_VPN_SERVICE_ACTION = "android.net.VpnService"

    fun decide(
        action: String?,
        userWantsConnected: Boolean,
    ): VpnStartCommand = when (action) {
        "ru.minolia.app.action.CONNECT" -> VpnStartCommand.USER_CONNECT
        "ru.minolia.app.action.DISCONNECT" -> VpnStartCommand.USER_DISCONNECT
        SYSTEM_VPN_SERVICE_ACTION -> VpnStartCommand.SYSTEM_CONNECT
        "ru.minolia.app.action.RESTORE", null -> if (userWantsConnected) {
            VpnStartCommand.SYSTEM_CONNECT
        } else {
            // A retained restore can survive a disconnect; it must not reconnect then.
            VpnStartCommand.STOP_IF_IDLE
        }
        else -> VpnStartCommand.STOP_IF_IDLE
    }

    /** False means the command must not attempt to own the device network. */
    fun requiresForeground(command: VpnStartCommand): Boolean = when (command) {
        VpnStartCommand.USER_CONNECT,
        VpnStartCommand.SYSTEM_CONNECT,
        -> true

        VpnStartCommand.USER_DISCONNECT,
        VpnStartCommand.STOP_IF_IDLE,
        -> false
    }

    /**
     * The service is sticky only while a connection is wanted. Otherwise a system restart could
     * bring back an unwanted service.
     */
    fun isSticky(connectionWanted: Boolean): Boolean = connectionWanted
}
