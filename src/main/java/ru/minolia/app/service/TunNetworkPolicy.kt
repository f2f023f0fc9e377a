package ru.minolia.app.service

/**
 * Built once when the object initialises, so the plan's checks run then.
 */
object TunNetworkPolicy {
    /** 32-bit link plus IPv4 default routes and distinct private DNS leave IPv6 closed. */
    val current: TunNetworkPlan = TunNetworkPlan(
        addresses = listOf(TunPrefix("10.77.0.2", 32, TunAddressFamily.IPV4)),
        routes = listOf(TunPrefix("0.0.0.0", 0, TunAddressFamily.IPV4)),
        dnsServers = listOf(TunPrefix("10.77.0.1", 32, TunAddressFamily.IPV4)),
    )
}
