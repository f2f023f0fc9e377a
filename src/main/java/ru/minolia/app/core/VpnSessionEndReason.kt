/*
 * Enumerates the four reasons a VPN session can end, user request included.
 */
package ru.minolia.app.core

public enum class VpnSessionEndReason {
    USER_REQUESTED,
    VPN_PERMISSION_REVOKED,
    RUNTIME_FAILURE,
    SERVICE_DESTROYED,
}
