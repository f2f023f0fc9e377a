package ru.minolia.app.service

/**
 * Only the two connect values lead to a foreground start.
 */
internal enum class VpnStartCommand {
    /** The explicit connect action was received. */
    USER_CONNECT,

    /** The explicit disconnect action was received. */
    USER_DISCONNECT,

    /** The system VPN action, or a restore while the user still wants the VPN connected. */
    SYSTEM_CONNECT,

    /** An unknown action, or a restore no longer backed by the user's wish to connect. */
    STOP_IF_IDLE,
}
