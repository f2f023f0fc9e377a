/*
 * Groups routing mode, excluded packages and rule lists; defaults are STRICT_VPN, no exclusions,
 * no rules.
 */
package ru.minolia.app.core

public data class VpnRoutingSettings(
    val mode: VpnRoutingMode = VpnRoutingMode.STRICT_VPN,
    val excludedPackages: Set<String> = emptySet(),
    val manualRules: List<VpnManualRouteRule> = emptyList(),
    val domainRules: List<VpnDomainRouteRule> = emptyList(),
)
