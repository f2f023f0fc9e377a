/*
 * Keeps the published network binding and an availability flag behind one lock. apply and
 * markUnavailable share one revision counter: a lower revision is rejected, an equal one only
 * reports whether state already matches, and a higher one takes over. current and networkFor read
 * under the same lock.
 */
package ru.minolia.app.core

import android.net.Network

/** Thread-safe holder of the current network binding; updates are ordered by revision. */
class UnderlyingNetworkRegistry(
    initial: UnderlyingNetworkBindingSnapshot,
) {
    private val lock = Any()
    /**
     * Revision is forced to 1, so replacing the initial binding needs revision 2 or more.
     */
    private var snapshot = initial.copy(revision = 1L)
    private var availabilityRevision = 1L
    private var available = true

    internal fun apply(value: UnderlyingNetworkBindingSnapshot): Boolean = synchronized(lock) {
        if (value.revision < availabilityRevision) return@synchronized false
        // Same revision: only reports whether it matches what is already published.
        if (value.revision == availabilityRevision) {
            return@synchronized available && snapshot.hasSameNetworks(value)
        }
        snapshot = value
        availabilityRevision = value.revision
        available = true
        true
    }

    internal fun markUnavailable(revision: Long): Boolean = synchronized(lock) {
        if (revision < availabilityRevision) return@synchronized false
        // At the same revision, returns true only if already marked unavailable.
        if (revision == availabilityRevision) return@synchronized !available
        availabilityRevision = revision
        available = false
        true
    }

    internal fun current(): UnderlyingNetworkBindingSnapshot = synchronized(lock) {
        if (!available) throw IllegalStateException("No eligible physical network is available")
        snapshot
    }

    fun networkFor(slotId: Int): Network? = synchronized(lock) {
        if (!available) return@synchronized null
        when (slotId) {
            PRIMARY_NETWORK_SLOT -> snapshot.primary
            // With no secondary network, the secondary slot reuses the primary.
            SECONDARY_NETWORK_SLOT -> snapshot.secondary ?: snapshot.primary
            else -> null
        }
    }
}
