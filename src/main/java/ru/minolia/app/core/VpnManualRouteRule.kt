/*
 * Route rule for a network string, with protocol, port range and action.
 */
package ru.minolia.app.core

data class VpnManualRouteRule(
    val id: String,
    val network: String,
    val protocol: VpnRouteProtocol,
    val portStart: Int,
    val portEnd: Int,
    val action: VpnRouteAction,
)
