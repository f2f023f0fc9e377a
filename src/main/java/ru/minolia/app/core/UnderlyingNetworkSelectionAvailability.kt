/*
 * Result of choosing networks: either a concrete selection, or no eligible network.
 */
package ru.minolia.app.core

sealed interface UnderlyingNetworkSelectionAvailability {
    data class Available(val selection: UnderlyingNetworkSelection) : UnderlyingNetworkSelectionAvailability
    data object NoEligibleNetwork : UnderlyingNetworkSelectionAvailability
}
