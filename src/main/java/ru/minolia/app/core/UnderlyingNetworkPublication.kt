/*
 * Bundles one publication's optional outcomes (changed binding, no-network marker, settle delay),
 * each null by default.
 */
package ru.minolia.app.core

private data class UnderlyingNetworkPublication(
    val changed: UnderlyingNetworkBindingSnapshot? = null,
    val unavailable: UnderlyingNetworkBindingAvailability.NoEligibleNetwork? = null,
    val settleDelayMillis: Long? = null,
)
