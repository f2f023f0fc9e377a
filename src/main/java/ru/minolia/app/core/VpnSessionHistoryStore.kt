/*
 * Holds the process-wide session history in memory, publishes it through the history StateFlow,
 * and backs it with one VpnSessionHistoryPersistence. initialize loads the history once and
 * replaces unreadable data with an empty, cleared history. append builds the new list with the
 * policy, tries to save it, and publishes it whether or not the save worked.
 */
package ru.minolia.app.core

import android.content.Context
import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal object VpnSessionHistoryStore {
    private const val TAG = "VpnSessionHistory"

    @Volatile
    private var persistence: VpnSessionHistoryPersistence? = null

    private val mutableHistory = MutableStateFlow<List<VpnSessionEndRecord>>(emptyList())
    val history: StateFlow<List<VpnSessionEndRecord>> = mutableHistory.asStateFlow()

    @Synchronized
    fun initialize(context: Context) {
        // Later calls are ignored, so the first context wins.
        if (persistence != null) return
        val loadedPersistence = VpnSessionHistoryPersistence(context.applicationContext)
        // It is assigned before loading so appends can still save after corrupt data has been
        // cleared.
        persistence = loadedPersistence
        val loadedHistory = try {
            loadedPersistence.load()
        } catch (throwable: RuntimeException) {
            // Only the exception class name is logged.
            Log.e(TAG, "VPN session history could not be read: ${throwable::class.java.simpleName}")
            val cleared = try {
                loadedPersistence.clear()
            } catch (clearThrowable: RuntimeException) {
                Log.e(TAG, "Corrupt VPN session history cleanup failed: ${clearThrowable::class.java.simpleName}")
                false
            }
            if (!cleared) {
                Log.e(TAG, "Corrupt VPN session history could not be cleared")
            }
            emptyList()
        }
        mutableHistory.value = loadedHistory
    }

    @Synchronized
    fun append(record: VpnSessionEndRecord): Boolean {
        val updated = VpnSessionHistoryPolicy.append(mutableHistory.value, record)
        val stored = try {
            // If initialize was never called, persistence is null and this gives false.
            persistence?.save(updated) == true
        } catch (throwable: RuntimeException) {
            Log.e(TAG, "VPN session history could not be written: ${throwable::class.java.simpleName}")
            false
        }
        // The list is published even when the write failed, so memory can run ahead of the file;
        // the return value reports whether it was stored.
        mutableHistory.value = updated
        return stored
    }
}
