/*
 * Holds the committed selection under a positive revision, plus an optional pending change and the
 * elapsed time it was first seen. The init block requires both pending fields to be set, or both
 * to be null.
 */
package ru.minolia.app.core

data class UnderlyingNetworkSelectionState(
    val availability: UnderlyingNetworkSelectionAvailability,
    val revision: Long,
    val pendingAvailability: UnderlyingNetworkSelectionAvailability? = null,
    val pendingSinceElapsedMillis: Long? = null,
) {
    init {
        require(revision > 0L) { "Underlying network revision must be positive" }
        require((pendingAvailability == null) == (pendingSinceElapsedMillis == null)) {
            "Pending underlying-network state is incomplete"
        }
        require(pendingSinceElapsedMillis == null || pendingSinceElapsedMillis >= 0L) {
            "Pending underlying-network timestamp is invalid"
        }
    }
}
