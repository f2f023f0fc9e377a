/*
 * Owner state is exactly one of Loading, NoKey or Ready; in Ready, overview and error may each be
 * null.
 */
package ru.minolia.app.core

sealed interface OwnerState {
    data object Loading : OwnerState

    data object NoKey : OwnerState

    data class Ready(
        val overview: OwnerOverview?,
        val refreshing: Boolean,
        val error: OwnerApiError?,
    ) : OwnerState
}
