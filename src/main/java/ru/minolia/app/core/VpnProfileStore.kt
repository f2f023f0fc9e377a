/*
 * Keeps the one saved VPN profile in memory and publishes its lifecycle as a StateFlow. All
 * repository reads and writes run in order on a single background thread. initialize must be
 * called first, and until its load finishes the state stays Loading and save and forget refuse to
 * start. Each save or forget moves the state to Saving, runs on the executor and then settles to
 * Ready, Empty or Failure.
 */
package ru.minolia.app.core

import android.content.Context
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object VpnProfileStore {
    private val mutableState = MutableStateFlow<VpnProfileStoreState>(VpnProfileStoreState.Loading)
    /**
     * Full config behind the published summaries. It is written only from the executor thread.
     */
    private val activeConfig = AtomicReference<VpnLaunchConfig?>(null)
    private val executor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "lim-vpn-profile-store")
    }
    val state: StateFlow<VpnProfileStoreState> = mutableState.asStateFlow()

    @Volatile private var repository: EncryptedVpnProfileRepository? = null

    @Synchronized
    fun initialize(context: Context) {
        // Repeat calls are ignored, so the repository and the initial load are created only once.
        if (repository != null) return
        val applicationContext = context.applicationContext
        val profileRepository = EncryptedVpnProfileRepository(applicationContext)
        repository = profileRepository
        mutableState.value = VpnProfileStoreState.Loading
        executor.execute {
            try {
                val loadedConfig = profileRepository.load()
                activeConfig.set(loadedConfig)
                mutableState.value =
                    loadedConfig?.let { VpnProfileStoreState.Ready(VpnProfileSummary.from(it)) }
                        ?: VpnProfileStoreState.Empty
            } catch (error: ProfileStorageException) {
                activeConfig.set(null)
                mutableState.value = VpnProfileStoreState.Failure(
                    operation = VpnProfileStoreOperation.LOAD,
                    previous = null,
                )
            }
        }
    }

    @Synchronized
    fun save(config: VpnLaunchConfig, onComplete: (Boolean) -> Unit = {}) {
        val profileRepository = repository
        val currentState = mutableState.value
        // Only one repository operation may run at a time. A rejected save reports false at once
        // on the caller's thread, while an accepted one reports on the executor thread.
        if (profileRepository == null || currentState is VpnProfileStoreState.Loading ||
            currentState is VpnProfileStoreState.Saving
        ) {
            onComplete(false)
            return
        }
        val previousSummary = activeConfig.get()?.let { VpnProfileSummary.from(it) }
        mutableState.value = VpnProfileStoreState.Saving(previousSummary)
        executor.execute {
            try {
                profileRepository.save(config)
                activeConfig.set(config)
                mutableState.value = VpnProfileStoreState.Ready(VpnProfileSummary.from(config))
                onComplete(true)
            } catch (error: ProfileStorageException) {
                mutableState.value = VpnProfileStoreState.Failure(
                    operation = VpnProfileStoreOperation.SAVE,
                    previous = previousSummary,
                )
                onComplete(false)
            }
        }
    }

    @Synchronized
    fun forget() {
        val profileRepository = repository ?: return
        val currentState = mutableState.value
        if (currentState is VpnProfileStoreState.Loading ||
            currentState is VpnProfileStoreState.Saving
        ) return
        // The pending configuration is cleared at once, even if deleting the stored profile later
        // fails.
        PendingVpnConfiguration.clear()
        val previousSummary = activeConfig.get()?.let { VpnProfileSummary.from(it) }
        mutableState.value = VpnProfileStoreState.Saving(previousSummary)
        executor.execute {
            try {
                profileRepository.forget()
                activeConfig.set(null)
                mutableState.value = VpnProfileStoreState.Empty
            } catch (error: ProfileStorageException) {
                // After a failed forget the in-memory profile is dropped anyway and previous is
                // null, so connectionConfig returns null.
                activeConfig.set(null)
                mutableState.value = VpnProfileStoreState.Failure(
                    operation = VpnProfileStoreOperation.FORGET,
                    previous = null,
                )
            }
        }
    }

    /**
     * Example: a failed save after an earlier profile leaves a non-null previous, so the earlier
     * config is returned. A failed load or forget returns null.
     */
    fun connectionConfig(): VpnLaunchConfig? = when (val currentState = mutableState.value) {
        is VpnProfileStoreState.Ready -> activeConfig.get()
        is VpnProfileStoreState.Failure ->
            if (currentState.previous == null) null else activeConfig.get()
        VpnProfileStoreState.Empty,
        VpnProfileStoreState.Loading,
        is VpnProfileStoreState.Saving,
        -> null
    }
}
