/*
 * A primary and an optional secondary network with a revision. They count as active-active only
 * when the secondary exists and differs from the primary.
 */
package ru.minolia.app.core

import android.net.Network

data class UnderlyingNetworkBindingSnapshot(
    val primary: Network,
    val secondary: Network?,
    val revision: Long = 0,
) {
    val activeActive: Boolean get() = secondary != null && secondary != primary

    fun distinctNetworks(): Array<Network> = listOfNotNull(primary, secondary)
        .distinctBy { it.networkHandle }
        .toTypedArray()
}
