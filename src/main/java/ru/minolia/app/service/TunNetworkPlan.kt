/*
 * Describes the TUN interface's addresses, routes and DNS servers. Construction rejects any empty
 * list, and any prefix length outside its family's range.
 */
package ru.minolia.app.service

data class TunNetworkPlan(
    val addresses: List<TunPrefix>,
    val routes: List<TunPrefix>,
    val dnsServers: List<TunPrefix>,
) {
    init {
        require(addresses.isNotEmpty()) { "At least one TUN address is required" }
        require(routes.isNotEmpty()) { "At least one TUN route is required" }
        require(dnsServers.isNotEmpty()) { "At least one TUN DNS server is required" }
        (addresses + routes + dnsServers).forEach { prefix ->
            require(prefix.hasValidPrefixLength()) { "TUN prefix length is invalid" }
        }
    }

    /**
     * True when no entry in any list uses the family; for example, an all-IPv4 plan blocks IPV6.
     */
    fun blocks(family: TunAddressFamily): Boolean =
        (addresses + routes + dnsServers).none { it.family == family }

    private fun TunPrefix.hasValidPrefixLength(): Boolean = when (family) {
        TunAddressFamily.IPV4 -> prefixLength in 0..32
        TunAddressFamily.IPV6 -> prefixLength in 0..128
    }
}
