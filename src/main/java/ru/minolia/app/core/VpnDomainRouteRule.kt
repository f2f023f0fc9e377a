/*
 * Route rule for a domain with subdomain flag, protocol, port range and action.
 */
package ru.minolia.app.core

data class VpnDomainRouteRule(
    val id: String,
    val domain: String,
    val includeSubdomains: Boolean,
    val protocol: VpnRouteProtocol,
    val portStart: Int,
    val portEnd: Int,
    val action: VpnRouteAction,
)
