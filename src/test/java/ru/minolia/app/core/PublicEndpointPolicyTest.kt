/*
 * Pins the public-unicast rule to concrete literals. Loopback, private, shared carrier-grade,
 * link-local, unspecified, documentation, multicast and broadcast addresses are refused in IPv4
 * and IPv6, and nearby public addresses pass. IPv4-mapped IPv6 addresses are judged by their
 * embedded IPv4 part, and selectPreferred returns the first public address in list order, or null.
 */
package ru.minolia.app.core

import java.net.Inet6Address
import java.net.InetAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Literals only: the rule classifies addresses, nothing here connects to them. */
@RunWith(RobolectricTestRunner::class)
class PublicEndpointPolicyTest {
    /**
     * getByName on a literal IP parses it without a DNS lookup.
     */
    private fun ip(text: String): InetAddress = InetAddress.getByName(text)

    @Test
    fun nonPublicRangesAreRefusedAndPublicOnesPass() {
        listOf(
            "127.0.0.1", "10.1.2.3", "172.31.0.1", "192.168.1.1", "100.64.0.1", "100.127.255.254",
            "169.254.1.1", "0.0.0.0", "192.0.2.10", "224.0.0.1", "255.255.255.255",
            "::1", "::", "fe80::1", "fd12::1", "ff02::1", "2001:db8::1",
        ).forEach { assertFalse(it, PublicEndpointPolicy.isPublicUnicast(ip(it))) }
        listOf("1.2.3.4", "100.128.0.1", "172.32.0.1", "2a00:1450::1").forEach {
            assertTrue(it, PublicEndpointPolicy.isPublicUnicast(ip(it)))
        }
    }

    @Test
    fun mappedIpv4IsJudgedAsIpv4() {
        // Inet6Address.getByAddress keeps the ::ffff: form that InetAddress.getByName would unwrap.
        fun mapped(vararg v4: Int) = Inet6Address.getByAddress(
            null,
            ByteArray(10) + byteArrayOf(-1, -1) + v4.map(Int::toByte).toByteArray(),
            null,
        )
        // Ten zero bytes, two 0xFF bytes (-1 as a signed byte) and four IPv4 bytes form
        // ::ffff:192.168.0.1. None of the IPv6 ranges refused above covers it, so only an IPv4
        // reading refuses it.
        assertFalse(PublicEndpointPolicy.isPublicUnicast(mapped(192, 168, 0, 1)))
        assertFalse(PublicEndpointPolicy.isPublicUnicast(mapped(127, 0, 0, 1)))
        assertTrue(PublicEndpointPolicy.isPublicUnicast(mapped(1, 2, 3, 4)))
    }

    @Test
    fun selectPreferredTakesFirstPublicAnswerOrNothing() {
        assertEquals(
            ip("2a00:1450::1"),
            PublicEndpointPolicy.selectPreferred(listOf(ip("10.0.0.1"), ip("2a00:1450::1"), ip("1.2.3.4"))),
        )
        assertNull(PublicEndpointPolicy.selectPreferred(listOf(ip("127.0.0.1"), ip("fd00::1"))))
    }
}
