/*
 * Gives the native core Android platform operations: excluding sockets from the VPN, binding them
 * to an underlying network chosen by slot, and reporting the startup active-active flag. Networks
 * are looked up in a registry; the secondary constructor builds one from a single network with no
 * second entry.
 */
package ru.minolia.app.core

import android.net.Network
import android.net.VpnService
import android.os.ParcelFileDescriptor

internal class NativePlatformCallbacks(
    private val vpnService: VpnService,
    private val networks: UnderlyingNetworkRegistry,
) {
    constructor(
        vpnService: VpnService,
        underlyingNetwork: Network,
    ) : this(
        vpnService,
        UnderlyingNetworkRegistry(UnderlyingNetworkBindingSnapshot(underlyingNetwork, null)),
    )

    /**
     * Always uses the primary slot.
     */
    fun protectSocket(fd: Int): Boolean = protectAndBindSocket(fd, PRIMARY_NETWORK_SLOT)

    @Suppress("unused")
    internal fun activeActiveAtStartup(): Boolean =
        networks.current().activeActive

    @Suppress("unused")
    fun protectAndBindSocket(
        fd: Int,
        slotId: Int,
    ): Boolean {
        if (fd < 0) return false
        // An unknown slot returns false before protect is tried, so the socket stays unprotected.
        val binding = networks.networkFor(slotId) ?: return false
        val protection =
            try {
                vpnService.protect(fd)
            } catch (_: RuntimeException) {
                false
            }
        if (!protection) return false
        return try {
            // fromFd works on a duplicate descriptor that use then closes, leaving the caller's fd
            // open. If binding fails after protect succeeded, the method returns false with the
            // socket already protected.
            ParcelFileDescriptor.fromFd(fd).use { socket ->
                binding.bindSocket(socket.fileDescriptor)
            }
            true
        } catch (_: Exception) {
            false
        }
    }
}
