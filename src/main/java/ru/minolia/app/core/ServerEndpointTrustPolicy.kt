/*
 * Decides whether an endpoint may be used. DNS hosts and public unicast numeric addresses pass.
 * Other numeric addresses pass only when they match a trusted private endpoint text in the RFC
 * 1918 IPv4 ranges. The public isAllowed supplies null for that text, so non-public numeric
 * addresses always fail through it.
 */
package ru.minolia.app.core

import java.net.InetAddress

object ServerEndpointTrustPolicy {
    fun isAllowed(endpoint: ServerEndpoint): Boolean = isAllowed(endpoint, null)

    /**
     * After resolution, a public unicast address passes. Otherwise the resolved bytes must equal
     * the endpoint's own numeric address and the endpoint must pass isAllowed, so a DNS name that
     * resolves to a private address is refused.
     */
    fun isAllowedResolved(endpoint: ServerEndpoint, address: InetAddress): Boolean =
        PublicEndpointPolicy.isPublicUnicast(address) ||
            (endpoint.host as? ServerHost.Numeric)?.address?.address?.contentEquals(address.address) == true && isAllowed(endpoint)

    internal fun isAllowed(endpoint: ServerEndpoint, trustedPrivateEndpointText: String?): Boolean {
        val address = (endpoint.host as? ServerHost.Numeric)?.address ?: return true
        if (PublicEndpointPolicy.isPublicUnicast(address)) return true
        val trusted = trustedPrivateEndpointText?.let(ServerEndpointParser::parse) ?: return false
        val allowedAddress = (trusted.host as? ServerHost.Numeric)?.address ?: return false
        // The trusted entry must be private IPv4, its normalized text must equal the endpoint's,
        // and the address bytes must match.
        return isRfc1918(allowedAddress) && endpoint.normalizedText() == trusted.normalizedText() && address.address.contentEquals(allowedAddress.address)
    }

    private fun isRfc1918(address: InetAddress): Boolean {
        val bytes = address.address
        if (bytes.size != 4) return false
        val first = bytes[0].toInt() and 0xff
        val second = bytes[1].toInt() and 0xff
        // Covers 10/8, 172.16/12 (second octet 16..31) and 192.168/16.
        return first == 10 || first == 172 && second in 16..31 || first == 192 && second == 168
    }
}
