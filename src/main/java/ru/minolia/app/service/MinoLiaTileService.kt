/*
 * Drives a Quick Settings tile that shows the VPN connection state and toggles it. While the tile
 * is visible, a coroutine collects VpnStatusStore.status and renders each state as the tile's
 * on/off state plus a subtitle. That collector is cancelled when listening stops. A click runs
 * after unlock. For active states it sends DISCONNECT, STOPPING is ignored, and idle or failed
 * states launch a coroutine. That coroutine either starts MinoLiaService with CONNECT or opens
 * MainActivity when no config is available or an activity must ask for permissions. All coroutines
 * share one main-thread scope that is cancelled in onDestroy.
 */
package ru.minolia.app.service

import android.Manifest
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import ru.minolia.app.MainActivity
import ru.minolia.app.R
import ru.minolia.app.core.PendingVpnConfiguration
import ru.minolia.app.core.QuickConnectRequestGate
import ru.minolia.app.core.VpnConnectionState
import ru.minolia.app.core.VpnFailure
import ru.minolia.app.core.VpnLaunchConfig
import ru.minolia.app.core.VpnProfileStore
import ru.minolia.app.core.VpnProfileStoreState
import ru.minolia.app.core.VpnStatusStore

class MinoLiaTileService : TileService() {
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the scope, so later clicks
     * and listening sessions can still launch work.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var statusJob: Job? = null

    override fun onCreate() {
        super.onCreate()
        VpnProfileStore.initialize(applicationContext)
        QuickTileRefresher.install(this)
    }

    override fun onStartListening() {
        super.onStartListening()
        // Cancelling any earlier collector first leaves only one collector writing to the tile if
        // onStartListening runs again without a matching stop.
        statusJob?.cancel()
        statusJob = scope.launch {
            // collectLatest abandons rendering a stale state as soon as a newer status is emitted.
            VpnStatusStore.status.collectLatest { status ->
                render(status.state)
            }
        }
    }

    override fun onStopListening() {
        statusJob?.cancel()
        statusJob = null
        super.onStopListening()
    }

    override fun onClick() {
        super.onClick()
        unlockAndRun {
            when (VpnStatusStore.status.value.state) {
                VpnConnectionState.CONNECTED,
                VpnConnectionState.CONNECTING,
                VpnConnectionState.RECONNECTING -> disconnect()
                // A click while the service is stopping is ignored; the tile only reacts again
                // once the state moves on.
                VpnConnectionState.STOPPING -> Unit
                VpnConnectionState.DISCONNECTED,
                VpnConnectionState.ERROR -> scope.launch { connectOrOpenApp() }
            }
        }
    }

    private suspend fun connectOrOpenApp() {
        // Wait until the profile store is neither loading nor saving before reading the config.
        val settled = withTimeoutOrNull(PROFILE_LOAD_TIMEOUT_MILLIS) {
            VpnProfileStore.state
                .first { it !is VpnProfileStoreState.Loading && it !is VpnProfileStoreState.Saving }
        }
        // If the store did not settle within 2,000 ms, settled is null and the tile opens the app
        // rather than reading the config.
        val launchConfig: VpnLaunchConfig? =
            if (settled != null) VpnProfileStore.connectionConfig() else null
        if (launchConfig == null || needsActivityPermissionFlow()) {
            openAppForConnection()
            return
        }
        // The config is queued and the status set to CONNECTING before the service is started, so
        // the tile already shows connecting.
        PendingVpnConfiguration.replace(launchConfig)
        VpnStatusStore.update(VpnConnectionState.CONNECTING)
        try {
            ContextCompat.startForegroundService(
                this,
                Intent(this, MinoLiaService::class.java).setAction("ru.minolia.app.action.CONNECT")
            )
        } catch (_: RuntimeException) {
            PendingVpnConfiguration.clear()
            VpnStatusStore.update(VpnConnectionState.ERROR, VpnFailure.SERVICE_START_FAILED)
            openAppForConnection()
        }
    }

    /**
     * Returns true on Android 13+ without notification permission, or when VpnService.prepare
     * returns a consent Intent, since both need an activity. A RuntimeException from prepare is
     * treated the same way.
     */
    private fun needsActivityPermissionFlow(): Boolean {
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return true
        }
        return try {
            VpnService.prepare(this) != null
        } catch (_: RuntimeException) {
            true
        }
    }

    private fun disconnect() {
        // Clearing the queued config before sending DISCONNECT leaves nothing pending for a later
        // connect.
        PendingVpnConfiguration.clear()
        try {
            startService(
                Intent(this, MinoLiaService::class.java).setAction("ru.minolia.app.action.DISCONNECT")
            )
        } catch (_: RuntimeException) {
            VpnStatusStore.update(VpnConnectionState.ERROR, VpnFailure.STOP_FAILED)
        }
    }

    private fun openAppForConnection() {
        QuickConnectRequestGate.issue()
        val openApp = Intent(this, MainActivity::class.java)
            .addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            )
        // From Android 14 a PendingIntent is passed instead of the deprecated Intent overload.
        // FLAG_UPDATE_CURRENT reuses the PendingIntent registered under the same request code and
        // refreshes its contents.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            val pending = PendingIntent.getActivity(
                this,
                QUICK_CONNECT_REQUEST_CODE,
                openApp,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            startActivityAndCollapse(pending)
        } else {
            @Suppress("DEPRECATION")
            startActivityAndCollapse(openApp)
        }
    }

    override fun onDestroy() {
        // Cancelling the scope stops the status collector and any connect coroutine still waiting
        // on the profile store.
        scope.cancel()
        super.onDestroy()
    }

    private fun render(state: VpnConnectionState) {
        // qsTile is null while the tile is not bound, and rendering is then skipped.
        val tile = qsTile ?: return
        // CONNECTING and RECONNECTING render as active, matching onClick, where those states
        // trigger a disconnect just like CONNECTED.
        val stateAndSubtitle = when (state) {
            VpnConnectionState.CONNECTED -> Tile.STATE_ACTIVE to R.string.quick_settings_tile_connected
            VpnConnectionState.CONNECTING -> Tile.STATE_ACTIVE to R.string.quick_settings_tile_connecting
            VpnConnectionState.RECONNECTING -> Tile.STATE_ACTIVE to R.string.quick_settings_tile_reconnecting
            VpnConnectionState.STOPPING -> Tile.STATE_INACTIVE to R.string.quick_settings_tile_stopping
            VpnConnectionState.DISCONNECTED -> Tile.STATE_INACTIVE to R.string.quick_settings_tile_disconnected
            VpnConnectionState.ERROR -> Tile.STATE_INACTIVE to R.string.quick_settings_tile_error
        }
        tile.state = stateAndSubtitle.first
        tile.label = getString(R.string.quick_settings_tile_label)
        tile.subtitle = getString(stateAndSubtitle.second)
        tile.updateTile()
    }

    private companion object {
        /**
         * A fixed request code makes every open-app request target the same PendingIntent slot.
         */
        const val QUICK_CONNECT_REQUEST_CODE = 41
        const val PROFILE_LOAD_TIMEOUT_MILLIS = 2_000L
    }
}
