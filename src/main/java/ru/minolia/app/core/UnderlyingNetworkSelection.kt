/*
 * Holds primary and optional secondary candidates; activeActive needs a secondary with a different
 * stableId.
 */
package ru.minolia.app.core

data class UnderlyingNetworkSelection(
    val primary: UnderlyingNetworkCandidate,
    val secondary: UnderlyingNetworkCandidate?,
) {
    val activeActive: Boolean get() = secondary != null && secondary.stableId != primary.stableId
}
