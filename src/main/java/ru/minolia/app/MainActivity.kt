package ru.minolia.app

import android.Manifest
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import ru.minolia.app.core.ClipboardCodePolicy
import ru.minolia.app.core.InstalledApplicationCatalog
import ru.minolia.app.core.OwnerStore
import ru.minolia.app.core.PendingVpnConfiguration
import ru.minolia.app.core.QuickConnectRequestGate
import ru.minolia.app.core.RoutingSettingsStore
import ru.minolia.app.core.TvLinkStore
import ru.minolia.app.core.VpnConnectionState
import ru.minolia.app.core.VpnFailure
import ru.minolia.app.core.VpnLaunchConfig
import ru.minolia.app.core.VpnProfileStore
import ru.minolia.app.core.VpnProfileStoreState
import ru.minolia.app.core.VpnSessionHistoryStore
import ru.minolia.app.core.VpnStatusStore
import ru.minolia.app.service.MinoLiaService
import ru.minolia.app.service.QuickTileRefresher
import ru.minolia.app.ui.MinoLiaApp
import ru.minolia.app.ui.TvApp
import ru.minolia.app.update.OtaUpdateStore

class MainActivity : ComponentActivity() {
    private lateinit var notificationPermissionLauncher: ActivityResultLauncher<String>
    private lateinit var vpnPermissionLauncher: ActivityResultLauncher<Intent>
    /**
     * Used to move clipboard work onto the main thread, whichever thread the profile save callback
     * runs on.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Stores are initialized before any launcher or UI is set up, so the callbacks passed to
        // the UI can use them right away.
        VpnProfileStore.initialize(applicationContext)
        QuickTileRefresher.install(this)
        VpnSessionHistoryStore.initialize(applicationContext)
        RoutingSettingsStore.initialize(applicationContext)
        InstalledApplicationCatalog.initialize(applicationContext)
        OtaUpdateStore.initialize(applicationContext)
        OwnerStore.initialize(applicationContext)
        // Launchers are registered in onCreate because registration has to happen before the
        // activity reaches STARTED.
        vpnPermissionLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult(),
        ) { result ->
            if (result.resultCode == RESULT_OK) {
                // The user accepted the system VPN consent dialog, so the pending config can now
                // be handed to the service.
                startPendingConnection()
            } else {
                PendingVpnConfiguration.clear()
                VpnStatusStore.update(VpnConnectionState.ERROR, VpnFailure.VPN_PERMISSION_DENIED)
            }
        }
        notificationPermissionLauncher = registerForActivityResult(
            ActivityResultContracts.RequestPermission(),
        ) { _ ->
            requestVpnPermission()
        }
        // The TV link is only kept alive on TV builds, and only while the activity is visible.
        if (BuildConfig.LIM_TV_BUILD) startTvLinkWhileVisible()
        setContent {
            // TV builds render TvContent instead of the phone UI and return early from the content
            // block.
            if (BuildConfig.LIM_TV_BUILD) return@setContent TvContent()
            MinoLiaApp(
                importProfile = ::importProfile,
                connect = ::beginStoredConnection,
                disconnect = ::disconnect,
                forgetProfile = {
                    PendingVpnConfiguration.clear()
                    VpnProfileStore.forget()
                },
                setMode = RoutingSettingsStore::setMode,
                setApplicationExcluded = RoutingSettingsStore::setPackageExcluded,
                addManualRule = RoutingSettingsStore::addManualRule,
                removeManualRule = RoutingSettingsStore::removeManualRule,
                addDomainRule = RoutingSettingsStore::addDomainRule,
                removeDomainRule = RoutingSettingsStore::removeDomainRule,
                checkForUpdates = OtaUpdateStore::checkForUpdates,
                downloadUpdate = OtaUpdateStore::downloadAvailableUpdate,
                installUpdate = OtaUpdateStore::installVerifiedUpdate,
                openUnknownSourceSettings = ::openUnknownAppSourceSettings,
            )
        }
        // Handles the launching intent here, while onNewIntent handles intents that arrive later
        // to this same instance.
        consumeQuickConnectRequest()
        consumeTvLinkIntent(intent)
    }

    @Composable
    private fun TvContent() {
        TvApp(::beginStoredConnection, ::disconnect, ::unlinkTv)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Updates the stored intent so that later reads of intent return this one and not the
        // original launch intent.
        setIntent(intent)
        consumeQuickConnectRequest()
        consumeTvLinkIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        OtaUpdateStore.onActivityResumed(this)
        // This is where a pending update resumes once the user comes back, for example from the
        // unknown-sources settings screen.
        OtaUpdateStore.resumeAfterPermissionIfGranted()
    }

    override fun onPause() {
        OtaUpdateStore.onActivityPaused(this)
        super.onPause()
    }

    private fun importProfile(config: VpnLaunchConfig, sourceCode: String?) {
        // The clipboard is cleared only after the profile has been saved.
        VpnProfileStore.save(config) { saved ->
            if (saved && sourceCode != null) {
                // Posting only happens when the save reported success and the profile came from a
                // code; a failed save leaves the clipboard untouched.
                mainHandler.post {
                    clearClipboardIfItStillContainsOnly(sourceCode)
                }
            }
        }
    }

    /**
     * Returns true only when the clipboard was actually cleared.
     */
    private fun clearClipboardIfItStillContainsOnly(importedCode: String): Boolean = try {
        val clipboard = applicationContext.getSystemService(ClipboardManager::class.java)
        val clip = clipboard?.primaryClip
        // A missing clipboard service, an empty clipboard or a clip with several items is never
        // cleared.
        if (clipboard == null || clip == null || clip.itemCount != 1) {
            false
        } else {
            // The text is null for non-text items such as URI or intent clips, and those are left
            // alone.
            val clipboardCode = clip.getItemAt(0).text
            if (clipboardCode != null &&
                ClipboardCodePolicy.isExactSingleItemMatch(
                    clip.itemCount,
                    clipboardCode,
                    importedCode,
                )
            ) {
                clipboard.clearPrimaryClip()
                true
            } else {
                // The clipboard no longer holds exactly the imported code.
                false
            }
        }
    } catch (_: RuntimeException) {
        // Clipboard access is best effort; a failure leaves the clipboard untouched.
        false
    }

    /**
     * Connection entry point for the UI, the TV screen and quick-connect requests.
     */
    private fun beginStoredConnection() {
        val config = VpnProfileStore.connectionConfig()
        if (config == null) {
            PendingVpnConfiguration.clear()
            VpnStatusStore.update(VpnConnectionState.ERROR, VpnFailure.CONFIGURATION_MISSING)
            return
        }
        // The config is parked before any permission prompt, because the later steps only check
        // hasPending instead of receiving the config.
        PendingVpnConfiguration.replace(config)
        VpnStatusStore.update(VpnConnectionState.CONNECTING)
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU). On older
        // versions the flow goes straight to the VPN permission step.
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
        ) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            requestVpnPermission()
        }
    }

    private fun startTvLinkWhileVisible() {
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                TvLinkStore.setVisible(true)
                try {
                    // collect never finishes by itself, so this block ends only when the lifecycle
                    // drops below STARTED and cancels it. The finally block then marks the link as
                    // not visible. Empty, or a Failure with no previous profile, means no profile
                    // exists yet, so the TV link is kept running.
                    VpnProfileStore.state.collect { state ->
                        if (
                            state is VpnProfileStoreState.Empty ||
                            (state is VpnProfileStoreState.Failure && state.previous == null)
                        ) {
                            TvLinkStore.ensureRunning()
                        }
                    }
                } finally {
                    TvLinkStore.setVisible(false)
                }
            }
        }
    }

    private fun unlinkTv() {
        // Disconnecting first clears the pending config and stops the service before the profile
        // is forgotten.
        disconnect()
        VpnProfileStore.forget()
    }

    private fun consumeTvLinkIntent(intent: Intent?) {
        if (intent == null) return
        val data = intent.data ?: return
        if (data.scheme != "minolia" || data.host != "tv") return
        // Any exception while reading the parameter is treated as having no code.
        runCatching { data.getQueryParameter("code") }
            .getOrNull()
            ?.let {
                OwnerStore.initialize(applicationContext)
                OwnerStore.offerTvCode(it)
                // The data is cleared only after a code was offered, so the same intent cannot
                // offer it a second time. An intent without a code keeps its data.
                intent.data = null
            }
    }

    /**
     * Starts a connection with the stored profile when a quick-connect request is
     * pending, once the profile store is no longer loading or saving.
     */
    private fun consumeQuickConnectRequest() {
        // Returns early unless a quick-connect request is waiting to be consumed.
        if (!QuickConnectRequestGate.consume()) return
        lifecycleScope.launch {
            VpnProfileStore.state.first { state ->
                state !is VpnProfileStoreState.Loading && state !is VpnProfileStoreState.Saving
            }
            beginStoredConnection()
        }
    }

    /**
     * The guard matters when disconnect cleared the pending config while the notification dialog
     * was open. In that case the flow ends with CONFIGURATION_MISSING instead of connecting.
     */
    private fun requestVpnPermission() {
        if (!PendingVpnConfiguration.hasPending()) {
            VpnStatusStore.update(VpnConnectionState.ERROR, VpnFailure.CONFIGURATION_MISSING)
            return
        }
        // An exception from prepare is reported the same way as a refused permission.
        val permissionIntent = try {
            VpnService.prepare(this)
        } catch (_: RuntimeException) {
            PendingVpnConfiguration.clear()
            VpnStatusStore.update(VpnConnectionState.ERROR, VpnFailure.VPN_PERMISSION_DENIED)
            return
        }
        // A null intent means VPN consent is already granted. Otherwise the system dialog opens
        // and its result arrives in vpnPermissionLauncher.
        if (permissionIntent != null) {
            vpnPermissionLauncher.launch(permissionIntent)
        } else {
            startPendingConnection()
        }
    }

    private fun startPendingConnection() {
        if (!PendingVpnConfiguration.hasPending()) {
            VpnStatusStore.update(VpnConnectionState.ERROR, VpnFailure.CONFIGURATION_MISSING)
            return
        }
        try {
            // The intent carries only the CONNECT action and no configuration data.
            ContextCompat.startForegroundService(
                this,
                Intent(this, MinoLiaService::class.java).setAction("ru.minolia.app.action.CONNECT"),
            )
        } catch (_: RuntimeException) {
            PendingVpnConfiguration.clear()
            VpnStatusStore.update(VpnConnectionState.ERROR, VpnFailure.SERVICE_START_FAILED)
        }
    }

    private fun disconnect() {
        // Clearing first makes any permission flow still in progress stop at its hasPending check.
        PendingVpnConfiguration.clear()
        try {
            startService(
                Intent(this, MinoLiaService::class.java)
                    .setAction("ru.minolia.app.action.DISCONNECT"),
            )
        } catch (_: RuntimeException) {
            // The pending config stays cleared even when the stop request fails.
            VpnStatusStore.update(VpnConnectionState.ERROR, VpnFailure.STOP_FAILED)
        }
    }

    /**
     * Opens this package's install-unknown-apps settings screen. If no activity can handle it, the
     * resulting RuntimeException is reported to OtaUpdateStore.
     */
    private fun openUnknownAppSourceSettings() {
        val intent = Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:$packageName"),
        )
        try {
            startActivity(intent)
        } catch (_: RuntimeException) {
            OtaUpdateStore.onPermissionSettingsLaunchFailed()
        }
    }
}
