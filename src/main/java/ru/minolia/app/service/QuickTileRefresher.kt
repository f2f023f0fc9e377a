/*
 * Refreshes the quick settings tile whenever the VPN state changes. `install` starts one collector
 * on the main thread. It maps each `VpnStatusStore` status to its state and asks for a
 * listening-state refresh of `MinoLiaTileService` on each distinct value.
 */
package ru.minolia.app.service

import android.content.ComponentName
import android.content.Context
import android.service.quicksettings.TileService
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import ru.minolia.app.core.VpnStatusStore

object QuickTileRefresher {
    private val installed = AtomicBoolean(false)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    fun install(context: Context) {
        // Only the first call starts collecting; later calls return at once.
        if (!installed.compareAndSet(false, true)) return
        // The collector never ends, so it keeps the application context rather than the caller's.
        val appContext = context.applicationContext
        scope.launch {
            VpnStatusStore.status
                .map { it.state }
                .distinctUntilChanged()
                .collect { request(appContext) }
        }
    }

    private fun request(context: Context) {
        try {
            TileService.requestListeningState(
                context,
                ComponentName(context, MinoLiaTileService::class.java),
            )
        } catch (_: RuntimeException) {
            // Refreshing the tile is best-effort; failures are ignored.
        }
    }
}
