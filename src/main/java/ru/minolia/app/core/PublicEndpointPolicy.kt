package ru.minolia.app.core

import java.net.InetAddress

/**
 * Decides whether a server address is reachable on the public internet, so a name that resolves
 * into a home or carrier network is refused before any traffic is sent to it.
 */
internal object PublicEndpointPolicy {
    /**
     * An IPv4 address carried inside IPv6 (::ffff:a.b.c.d) is judged as the IPv4 address, so the
     * mapped form cannot slip a private address past the IPv4 ranges.
     */
    fun isPublicUnicast(address: InetAddress): Boolean {
        val bytes = address.address
        return when {
            bytes.size == 4 -> isPublicIpv4(bytes)
            bytes.size == 16 && isMappedIpv4(bytes) -> isPublicIpv4(bytes.copyOfRange(12, 16))
            bytes.size == 16 -> isPublicIpv6(bytes)
            else -> false
        }
    }

    /**
     * Keeps the resolver's order, which already ranks the answer for this network, and skips
     * every address that is not public.
     */
    fun selectPreferred(addresses: List<InetAddress>): InetAddress? =
        addresses.firstOrNull(::isPublicUnicast)

    private fun isPublicIpv4(bytes: ByteArray): Boolean {
        val a = bytes[0].toInt() and 0xff
        val b = bytes[1].toInt() and 0xff
        val c = bytes[2].toInt() and 0xff
        return !(
            a == 0 || // "this network"
                a == 10 ||
                a == 100 && b in 64..127 || // carrier-grade NAT
                a == 127 ||
                a == 169 && b == 254 ||
                a == 172 && b in 16..31 ||
                a == 192 && b == 0 && (c == 0 || c == 2) || // protocol assignments, TEST-NET-1
                a == 192 && b == 88 && c == 99 || // retired 6to4 relay
                a == 192 && b == 168 ||
                a == 198 && b in 18..19 || // benchmarking
                a == 198 && b == 51 && c == 100 || // TEST-NET-2
                a == 203 && b == 0 && c == 113 || // TEST-NET-3
                a >= 224 // multicast, reserved and broadcast
            )
    }

    /**
     * Only 2000::/3 holds global unicast, which leaves out loopback, unspecified, ULA, link-local
     * and multicast at once; the documentation blocks inside it are refused by name.
     */
    private fun isPublicIpv6(bytes: ByteArray): Boolean {
        val first = bytes[0].toInt() and 0xff
        val second = bytes[1].toInt() and 0xff
        val third = bytes[2].toInt() and 0xff
        val fourth = bytes[3].toInt() and 0xff
        if (first and 0xe0 != 0x20) return false
        // 2001:db8::/32 and 3fff::/20.
        if (first == 0x20 && second == 0x01 && third == 0x0d && fourth == 0xb8) return false
        return !(first == 0x3f && second == 0xff && third and 0xf0 == 0)
    }

    private fun isMappedIpv4(bytes: ByteArray): Boolean =
        (0 until 10).all { bytes[it].toInt() == 0 } &&
            bytes[10].toInt() and 0xff == 0xff &&
            bytes[11].toInt() and 0xff == 0xff
}
