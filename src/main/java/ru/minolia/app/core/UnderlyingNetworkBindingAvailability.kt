/*
 * Result of looking for an underlying network: a snapshot to bind to, or no eligible network. Both
 * cases carry a revision.
 */
package ru.minolia.app.core

sealed interface UnderlyingNetworkBindingAvailability {
    val revision: Long

    data class Available(val snapshot: UnderlyingNetworkBindingSnapshot) : UnderlyingNetworkBindingAvailability {
        override val revision: Long get() = snapshot.revision
    }

    data class NoEligibleNetwork(
        override val revision: Long,
    ) : UnderlyingNetworkBindingAvailability
}
