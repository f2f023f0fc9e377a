/*
 * States the profile store publishes. Saving and Failure carry the summary of the profile held
 * before the operation, or null if there was none.
 */
package ru.minolia.app.core

sealed interface VpnProfileStoreState {
    data object Loading : VpnProfileStoreState

    data object Empty : VpnProfileStoreState

    class Ready(val summary: VpnProfileSummary) : VpnProfileStoreState

    class Saving(val previous: VpnProfileSummary?) : VpnProfileStoreState

    class Failure(
        val operation: VpnProfileStoreOperation,
        val previous: VpnProfileSummary?,
    ) : VpnProfileStoreState
}
