/*
 * The VPN service. Each start is classified by VpnStartCommandPolicy. A connect takes its profile
 * (handed over by the activity or tile, or the stored one for system and restore starts), resolves
 * the server, binds the underlying networks, creates the native core, establishes the TUN and
 * starts the core on it; a failure goes through VpnReconnectPolicy until it gives up with ERROR. A
 * disconnect, a revoke or the end of the service tears the session down and leaves one history
 * record. Session state is touched on the main thread only; DNS resolution and the wait for the
 * native exit block elsewhere.
 */
package ru.minolia.app.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Icon
import android.net.ConnectivityManager
import android.net.VpnService
import android.os.PowerManager
import android.os.SystemClock
import java.io.IOException
import kotlin.concurrent.thread
import kotlin.random.Random
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONException
import ru.minolia.app.MainActivity
import ru.minolia.app.R
import ru.minolia.app.core.EndpointResolutionCancelledException
import ru.minolia.app.core.EndpointResolutionException
import ru.minolia.app.core.EndpointResolver
import ru.minolia.app.core.NativeCleanupException
import ru.minolia.app.core.NativeCleanupStatus
import ru.minolia.app.core.NativeCore
import ru.minolia.app.core.NativePlatformCallbacks
import ru.minolia.app.core.PendingVpnConfiguration
import ru.minolia.app.core.RoutingSettingsPolicy
import ru.minolia.app.core.RoutingSettingsStore
import ru.minolia.app.core.UnderlyingNetworkBindingSnapshot
import ru.minolia.app.core.UnderlyingNetworkController
import ru.minolia.app.core.VpnAutoConnectStore
import ru.minolia.app.core.VpnConnectionState
import ru.minolia.app.core.VpnFailure
import ru.minolia.app.core.VpnLaunchConfig
import ru.minolia.app.core.VpnProfileStore
import ru.minolia.app.core.VpnReconnectProgress
import ru.minolia.app.core.VpnSessionEndReason
import ru.minolia.app.core.VpnSessionHistoryStore
import ru.minolia.app.core.VpnStatusStore
import ru.minolia.app.core.VpnTelemetryStore
import ru.minolia.app.core.nativeCreateFailure
import ru.minolia.app.core.nativeExitFailure
import ru.minolia.app.core.nativeStartFailure

/**
 * Three fields carry a session between calls. connection is the coroutine of one connect, session
 * is what its current attempt has opened, and gate's generation marks which connect is current.
 * disconnect advances the generation, then cancels and clears connection, and endSession clears
 * session.
 */
class MinoLiaService : VpnService() {
    /**
     * connect and disconnect each call nextGeneration. attempt hands gate.isCurrent(generation) to
     * the resolver and to the network controller, so they can see when the connect they serve has
     * been replaced or torn down.
     */
    private val gate = LifecycleGate()
    /**
     * SupervisorJob keeps one failing child, such as the telemetry-demand collector, from
     * cancelling the connection coroutine, and the reverse. scope.cancel in onDestroy ends every
     * child.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Started when an attempt reaches CONNECTED and fed each telemetry snapshot. endSession
     * finishes it and appends the record it returns to the session history.
     */
    private val tracker = VpnSessionDiagnosticsTracker()

    /** Wakes the telemetry loop, so a screen that starts collecting gets a sample at once. */
    private val telemetryDemand = Channel<Unit>(Channel.CONFLATED)
    /**
     * Non-null from connect until the retries are spent or disconnect runs. It is the test for a
     * session running or being set up: connect returns early on it, STOP_IF_IDLE stops only
     * without it, and onDestroy disconnects only with it.
     */
    private var connection: Job? = null

    @Volatile
    private var session: Session? = null
    /**
     * Elapsed-realtime moment the current attempt's core started, or null while it has not.
     * keepConnected turns it into the ended attempt's uptime, which picks the retry policy.
     * endSession clears it.
     */
    private var connectedAtElapsedMillis: Long? = null

    override fun onCreate() {
        super.onCreate()
        // Boot, tile and always-on starts have no activity that would have initialised these.
        VpnProfileStore.initialize(applicationContext)
        RoutingSettingsStore.initialize(applicationContext)
        VpnSessionHistoryStore.initialize(applicationContext)
        QuickTileRefresher.install(this)
        // The channel has to exist before the first showNotification, which can come in the very
        // first onStartCommand.
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(
                NOTIFICATION_CHANNEL_ID,
                getString(R.string.notification_channel_name),
                NotificationManager.IMPORTANCE_LOW,
            ).apply { description = getString(R.string.notification_channel_description) },
        )
        // A StateFlow collect never completes, so this collector runs until scope.cancel in
        // onDestroy, not just while a session runs.
        scope.launch {
            VpnTelemetryStore.subscriberCount.collect(TelemetryDemandCollector(this@MinoLiaService))
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // decide weighs the intent action against whether the user last asked to stay connected.
        val command = VpnStartCommandPolicy.decide(
            intent?.action,
            VpnAutoConnectStore.userWantsConnected(this),
        )
        // Commands that need it reach startForeground here, before any suspending work, because a
        // service started through startForegroundService must call it promptly.
        if (VpnStartCommandPolicy.requiresForeground(command)) {
            showNotification(R.string.notification_resolving)
        }
        when (command) {
            VpnStartCommand.USER_CONNECT -> {
                // take hands the profile over once. With none pending, connect still runs and ends
                // in ERROR with CONFIGURATION_MISSING, and the stored wish is left as it was.
                val config = PendingVpnConfiguration.take()
                if (config != null) VpnAutoConnectStore.setUserWantsConnected(this, true)
                connect { config }
            }
            VpnStartCommand.SYSTEM_CONNECT -> connect {
                // Waits for the profile store to settle, so a stored profile that is still loading
                // is not read as missing.
                awaitSettledProfileState()
                VpnProfileStore.connectionConfig()
            }
            VpnStartCommand.USER_DISCONNECT -> {
                VpnAutoConnectStore.setUserWantsConnected(this, false)
                disconnect(VpnSessionEndReason.USER_REQUESTED)
            }
            VpnStartCommand.STOP_IF_IDLE -> if (connection == null) {
                // A restore arrives through startForegroundService, which must reach
                // startForeground even when the service ends at once.
                showNotification(R.string.notification_resolving)
                stopRunning()
            }
        }
        // connection is read after the command has run, so a connect started by this very command
        // counts.
        return if (VpnStartCommandPolicy.isSticky(connection != null)) START_STICKY else START_NOT_STICKY
    }

    override fun onRevoke() {
        // Cleared before the teardown, so later starts that read the wish see that the user no
        // longer wants the VPN.
        VpnAutoConnectStore.setUserWantsConnected(this, false)
        disconnect(VpnSessionEndReason.VPN_PERMISSION_REVOKED)
    }

    override fun onDestroy() {
        gate.destroy()
        // The system can end the service while a session runs; it is still closed and recorded.
        if (connection != null) disconnect(VpnSessionEndReason.SERVICE_DESTROYED)
        // Cancelled only after disconnect, whose teardown is synchronous and needs no coroutine.
        // This also ends the telemetry-demand collector.
        scope.cancel()
        super.onDestroy()
    }

    internal fun onTelemetryDemandChanged() {
        telemetryDemand.trySend(Unit)
    }

    private fun connect(loadConfig: suspend () -> VpnLaunchConfig?) {
        // A start while a session runs or is being set up keeps that session.
        if (connection != null) return
        // The new generation makes the callbacks of any earlier connect stale. The coroutine below
        // carries it into each attempt.
        val generation = gate.nextGeneration()
        VpnStatusStore.update(VpnConnectionState.CONNECTING)
        connection = scope.launch {
            val config = loadConfig()
            // A null config, with nothing handed over or no stored profile, fails without any
            // retry.
            val failure = if (config == null) {
                VpnFailure.CONFIGURATION_MISSING
            } else {
                keepConnected(config, generation)
            }
            // Reached only once the retries are spent; a disconnect cancels this coroutine instead.
            connection = null
            VpnStatusStore.update(VpnConnectionState.ERROR, failure)
            stopRunning()
        }
    }

    /** Runs attempts until the reconnect policy gives up, and returns the failure that ended them. */
    private suspend fun keepConnected(config: VpnLaunchConfig, generation: Long): VpnFailure {
        // level is the backoff level the policy has reached; each plan's attempt becomes the next
        // level. initial stays true until some attempt reaches CONNECTED, and once false it never
        // turns true again.
        var level = 0
        var initial = true
        while (true) {
            val failure = attempt(config, generation)
            // Read before endSession, which clears it. Example: an attempt whose core started at
            // elapsed 100000 ms and exited at 160000 ms gives an uptime of 60000. One that failed
            // before connecting gives null.
            val uptime = connectedAtElapsedMillis?.let { SystemClock.elapsedRealtime() - it }
            // The ended attempt is closed and recorded as a runtime failure. Its cleanup result is
            // not used here.
            endSession(VpnSessionEndReason.RUNTIME_FAILURE, failure)
            if (uptime != null) initial = false
            // There are three cases. If no attempt has connected yet, the initial-connect policy
            // applies. If this attempt connected and then ended, the terminal policy applies, with
            // its uptime. If an earlier attempt connected but this retry did not, the plain
            // attempt policy applies. A null plan means giving up, and the failure goes back to
            // connect.
            val plan = when {
                initial -> VpnReconnectPolicy.afterInitialAttemptFailure(failure, level)
                uptime != null -> VpnReconnectPolicy.afterTerminalFailure(failure, level, uptime)
                else -> VpnReconnectPolicy.afterAttemptFailure(failure, level)
            } ?: return failure
            level = plan.attempt
            VpnStatusStore.update(
                VpnConnectionState.RECONNECTING,
                reconnect = VpnReconnectProgress(
                    attempt = plan.attempt,
                    limit = if (initial) {
                        // The progress limit follows the same split: initial connects count
                        // against the retry cap, later ones against the backoff ceiling.
                        VpnReconnectPolicy.INITIAL_CONNECT_MAX_RETRIES
                    } else {
                        VpnReconnectPolicy.MAX_BACKOFF_LEVEL
                    },
                    triggerFailure = failure,
                    initialConnect = initial,
                ),
            )
            showNotification(R.string.notification_reconnecting)
            // Random.nextLong(until) excludes its bound, so the + 1 lets the jitter reach
            // MAX_JITTER_MILLIS itself. delay is cancellable, so a disconnect during the wait ends
            // the loop at once.
            delay(
                VpnReconnectPolicy.delayWithJitter(
                    plan,
                    Random.nextLong(VpnReconnectPolicy.MAX_JITTER_MILLIS + 1),
                ),
            )
        }
    }

    /** One connection from resolution to the native exit; returns why it ended. */
    private suspend fun attempt(config: VpnLaunchConfig, generation: Long): VpnFailure {
        // The lambda is evaluated later, not now. Each time the resolver or the controller asks,
        // it answers whether this attempt's connect is still the current one.
        val isCurrent = { gate.isCurrent(generation) }
        val connectivity = getSystemService(ConnectivityManager::class.java)
            ?: return VpnFailure.NETWORK_UNAVAILABLE
        val resolved = try {
            // Resolution blocks, so it runs on the IO dispatcher and the main thread stays free
            // for commands.
            withContext(Dispatchers.IO) {
                EndpointResolver(connectivity).resolve(config.serverEndpoint, isCurrent = isCurrent)
            }
        } catch (failure: EndpointResolutionException) {
            return failure.failure
        } catch (_: EndpointResolutionCancelledException) {
            // Only a teardown makes the generation stale, and it cancels this coroutine too.
            awaitCancellation()
        }
        showNotification(R.string.notification_connecting)
        val controller = try {
            UnderlyingNetworkController(connectivity, resolved.network, isCurrent, ::onNetworksChanged)
        } catch (_: IllegalStateException) {
            return VpnFailure.NETWORK_UNAVAILABLE
        }
        // Stored before start, so from here any early return or teardown has a Session to close.
        // endSession shuts the controller even when start itself threw. core, lease and exitWaiter
        // are added as each is created.
        val current = Session(controller).also { session = it }
        try {
            controller.start()
        } catch (_: IllegalStateException) {
            return VpnFailure.NETWORK_UNAVAILABLE
        }
        // Read once per attempt, so the core and the excluded-app list use the same snapshot. A
        // change in routing settings applies from the next attempt.
        val routing = RoutingSettingsStore.snapshot()
        val core = try {
            // The core goes into the Session before create runs, so a create that throws is still
            // stopped and closed by endSession. A LinkageError, such as a native library that
            // fails to link, maps to NATIVE_UNAVAILABLE.
            NativeCore(NativePlatformCallbacks(this, controller.registry))
                .also { current.core = it }
                .apply { create(config, resolved.serverAddress, routing) }
        } catch (_: LinkageError) {
            return VpnFailure.NATIVE_UNAVAILABLE
        } catch (error: RuntimeException) {
            return nativeCreateFailure(error)
        }

        // The TUN's addresses, routes and DNS servers all come from TunNetworkPolicy.current; the
        // builder only copies them.
        val plan = TunNetworkPolicy.current
        val builder = Builder()
        plan.addresses.forEach { builder.addAddress(it.address, it.prefixLength) }
        plan.routes.forEach { builder.addRoute(it.address, it.prefixLength) }
        plan.dnsServers.forEach { builder.addDnsServer(it.address) }
        (routing.excludedPackages + RoutingSettingsPolicy.ALWAYS_DIRECT_PACKAGES).forEach { name ->
            try {
                // An app on either the user's list or the fixed always-direct list sends its
                // traffic outside the tunnel.
                builder.addDisallowedApplication(name)
            } catch (_: PackageManager.NameNotFoundException) {
                // An app that is not installed has no traffic to exclude.
            }
        }
        // Set before establish, so the TUN starts with the networks the controller has bound.
        // onNetworksChanged updates them later.
        builder.setUnderlyingNetworks(controller.current().distinctNetworks())
        val descriptor = try {
            // establish returns null when the app is not prepared or its VPN permission was
            // revoked. A thrown RuntimeException is treated the same way.
            builder.establish()
        } catch (_: RuntimeException) {
            null
        } ?: return VpnFailure.TUN_FAILED
        // The lease joins the Session before duplication, so endSession closes the TUN descriptor
        // even if duplication fails.
        val lease = TunLease(descriptor).also { current.lease = it }
        val tunFd = try {
            // The native core gets its own duplicate, and the lease keeps the original.
            lease.duplicateForNative()
        } catch (_: IOException) {
            return VpnFailure.TUN_FAILED
        }
        nativeStartFailure(core.start(tunFd))?.let { return it }

        // From here the attempt counts as connected. keepConnected will see a non-null start time,
        // and the tracker opens the record that endSession later finishes.
        val connectedAt = SystemClock.elapsedRealtime()
        connectedAtElapsedMillis = connectedAt
        tracker.start(System.currentTimeMillis(), connectedAt)
        VpnStatusStore.update(VpnConnectionState.CONNECTED)
        showNotification(R.string.notification_connected)
        val exit = CompletableDeferred<Int>()
        // waitForExit blocks, so it runs on its own daemon thread and completes exit from there.
        // endSession joins this thread before it destroys the core.
        current.exitWaiter = thread(isDaemon = true, name = "lim-native-exit") {
            exit.complete(core.waitForExit())
        }
        val power = getSystemService(PowerManager::class.java)
        while (true) {
            // Each round publishes a sample and then waits for the first of three events: the
            // interval passing, the core exiting, or a demand wake. A timeout and a wake both give
            // null, so the loop polls again; only an exit code leaves it.
            publishTelemetry(core)
            // A missing PowerManager counts as an interactive screen, because null is not false.
            val interval = VpnTelemetryPollPolicy.intervalMillis(
                hasUiSubscribers = VpnTelemetryStore.subscriberCount.value > 0,
                screenInteractive = power?.isInteractive != false,
            )
            val exitCode = withTimeoutOrNull(interval) {
                select<Int?> {
                    exit.onAwait { it }
                    telemetryDemand.onReceive { null }
                }
            }
            // Exit code 0 answers a stop request, which only a teardown makes.
            if (exitCode != null) return nativeExitFailure(exitCode) ?: awaitCancellation()
        }
    }

    private fun publishTelemetry(core: NativeCore) {
        val snapshot = try {
            core.pollTelemetry()
        } catch (_: RuntimeException) {
            // A malformed event is dropped; the next poll brings a fresh one.
            null
        } catch (_: JSONException) {
            null
        } ?: return
        // The tracker sees each snapshot before the UI store, so the session record and the screen
        // are built from the same samples.
        tracker.observe(snapshot)
        VpnTelemetryStore.publish(snapshot)
    }

    private fun onNetworksChanged(snapshot: UnderlyingNetworkBindingSnapshot) {
        // Once endSession has cleared the session, late network changes are ignored.
        val current = session ?: return
        // When applyToRegistry returns false, nothing changes: neither the VpnService nor the core
        // is told.
        if (!current.controller.applyToRegistry(snapshot)) return
        setUnderlyingNetworks(snapshot.distinctNetworks())
        // The core is null until attempt creates it, but the underlying networks are still
        // updated.
        current.core?.run {
            setActiveActive(snapshot.activeActive)
            rebindPrimaryPath()
            // setActiveActive runs first, so the core knows the mode before any rebind. The
            // secondary path is rebound only in active-active mode.
            if (snapshot.activeActive) rebindSecondaryPath()
        }
    }

    private fun disconnect(reason: VpnSessionEndReason) {
        // The generation advances before anything closes, so a resolver or controller callback
        // still running for the old attempt finds itself stale.
        gate.nextGeneration()
        // A cancelled coroutine never reaches keepConnected's endSession, which runs only after an
        // attempt returns, so the teardown below does it instead.
        connection?.cancel()
        // Cleared at once, so a connect that follows can start a new session.
        connection = null
        VpnStatusStore.update(VpnConnectionState.STOPPING)
        // A failed cleanup leaves the state at ERROR with STOP_FAILED instead of DISCONNECTED.
        if (endSession(reason, null)) {
            VpnStatusStore.update(VpnConnectionState.ERROR, VpnFailure.STOP_FAILED)
        } else {
            VpnStatusStore.update(VpnConnectionState.DISCONNECTED)
        }
        stopRunning()
    }

    /**
     * Closes what the attempt opened, newest first, and records the session if it had connected.
     * Returns true when some cleanup failed.
     */
    private fun endSession(reason: VpnSessionEndReason, failure: VpnFailure?): Boolean {
        // Taken and cleared before anything closes, so onNetworksChanged stops touching this
        // session and a second call closes nothing twice.
        val ended = session
        session = null
        connectedAtElapsedMillis = null
        var cleanupFailed = false
        // The order matters. stop asks the core to end, the exit waiter then gets up to
        // EXIT_WAIT_MILLIS to return, and only then is the core closed. Any stop status other than
        // OK counts as a failed cleanup.
        ended?.core?.let { core ->
            cleanupFailed = core.stop() != NativeCleanupStatus.OK
            // The exit waiter has to leave native code before the core is destroyed.
            ended.exitWaiter?.join(EXIT_WAIT_MILLIS)
            try {
                core.close()
            } catch (_: NativeCleanupException) {
                cleanupFailed = true
            }
        }
        // closeSafely reports false instead of throwing. Each false marks the cleanup as failed,
        // but the later steps still run.
        if (ended?.lease?.closeSafely() == false) cleanupFailed = true
        if (ended?.controller?.closeSafely() == false) cleanupFailed = true
        // finish gets the failure that ended the session, or null for a user or system stop, and
        // it may return no record. Only a record is appended.
        tracker.finish(
            reason = reason,
            originalFailure = failure,
            cleanupFailed = cleanupFailed,
            endedAtUnixMillis = System.currentTimeMillis(),
            endedAtElapsedMillis = SystemClock.elapsedRealtime(),
        )?.let(VpnSessionHistoryStore::append)
        // Reset on every end, so screens stop showing the old session's numbers.
        VpnTelemetryStore.reset()
        return cleanupFailed
    }

    private fun stopRunning() {
        // STOP_FOREGROUND_REMOVE drops the notification along with the foreground state.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun showNotification(text: Int) {
        // Request code 0 with FLAG_IMMUTABLE, so each call yields an equal PendingIntent that only
        // opens MainActivity.
        val open = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )
        // Tapping this action re-enters onStartCommand with the DISCONNECT action.
        val disconnect = PendingIntent.getService(
            this,
            0,
            Intent(this, MinoLiaService::class.java).setAction("ru.minolia.app.action.DISCONNECT"),
            PendingIntent.FLAG_IMMUTABLE,
        )
        // Called again at each stage. Reusing NOTIFICATION_ID replaces the text of the one
        // notification instead of adding a second.
        startForeground(
            NOTIFICATION_ID,
            Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_vpn_shield)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(text))
                .setContentIntent(open)
                .setOngoing(true)
                .addAction(
                    Notification.Action.Builder(
                        Icon.createWithResource(this, R.drawable.ic_disconnect),
                        getString(R.string.disconnect),
                        disconnect,
                    ).build(),
                )
                .build(),
        )
    }

    /** What one attempt opened, so that a teardown at any step closes exactly that. */
    private class Session(val controller: UnderlyingNetworkController) {
        /**
         * Each stays null until attempt creates it, and endSession skips whatever is null.
         */
        var core: NativeCore? = null
        var lease: TunLease? = null
        var exitWaiter: Thread? = null
    }

    private companion object {
        const val NOTIFICATION_CHANNEL_ID = "lim_vpn"
        const val NOTIFICATION_ID = 1
        /**
         * Upper bound for joining the exit waiter, 2 s. close runs after it whether or not the
         * thread has left.
         */
        const val EXIT_WAIT_MILLIS = 2_000L
    }
}
