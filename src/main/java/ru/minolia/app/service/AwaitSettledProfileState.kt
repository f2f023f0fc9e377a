/*
 * Suspends until the profile store's state is neither Loading nor Saving, then returns that first
 * settled state.
 */
package ru.minolia.app.service

import kotlinx.coroutines.flow.first
import ru.minolia.app.core.VpnProfileStore
import ru.minolia.app.core.VpnProfileStoreState

internal suspend fun awaitSettledProfileState(): VpnProfileStoreState =
    VpnProfileStore.state.first { state ->
        state !is VpnProfileStoreState.Loading && state !is VpnProfileStoreState.Saving
    }
