/*
 * Watches the device's non-VPN internet networks and chooses a primary network and an optional
 * secondary one for binding. Callbacks record each network's capabilities in a bounded,
 * handle-keyed map under one lock. Every change re-runs the selection and reconciles it through a
 * transition policy that assigns revisions and may hold a change pending. A committed change
 * reaches the onChanged listener, and a loss of every eligible network reaches onUnavailable. A
 * main-looper timer re-checks pending changes, and close() releases both callbacks and stops all
 * later publishing.
 */
package ru.minolia.app.core

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import java.io.Closeable

/**
 * The first snapshot always gets this revision, whatever revision the selected binding carried.
 */
private const val INITIAL_NETWORK_BINDING_REVISION = 1L
internal const val PRIMARY_NETWORK_SLOT = 0
internal const val SECONDARY_NETWORK_SLOT = 1

internal class UnderlyingNetworkController(
    private val connectivityManager: ConnectivityManager,
    initialNetwork: Network,
    private val isCurrent: () -> Boolean,
    private val onChanged: (UnderlyingNetworkBindingSnapshot) -> Unit,
    private val onUnavailable: (UnderlyingNetworkBindingAvailability.NoEligibleNetwork) -> Unit = {},
    private val elapsedRealtimeMillis: () -> Long = SystemClock::elapsedRealtime,
) : Closeable {
    // Guards the network map, the lifecycle flags, preferredPrimaryHandle, selectionState and
    // selectedSnapshot; listeners and callback registration run outside it.
    private val lock = Any()
    // Marks which candidate counts as the previous primary, so the selection can keep it; it moves
    // only when a changed selection is committed.
    private var preferredPrimaryHandle = initialNetwork.networkHandle
    // Keyed by networkHandle and capped at MAX_TRACKED_NETWORKS; insertion order follows the order
    // in which networks were first seen.
    private val networks = LinkedHashMap<Long, ObservedUnderlyingNetwork>(MAX_TRACKED_NETWORKS)
    // Bound to the main looper, so delayed settle re-checks run publishCurrent on the main thread.
    private val settleHandler = Handler(Looper.getMainLooper())
    private val settleRunnable = Runnable { publishCurrent() }
    // Two separate callback objects with the same handling, so the general registration and the
    // cellular request can each be released on its own.
    private val generalCallback = callback()
    private val cellularCallback = callback()
    private var started = false
    private var generalRegistered = false
    private var cellularRequested = false
    private var closed = false
    private var selectionState: UnderlyingNetworkSelectionState
    private var selectedSnapshot: UnderlyingNetworkBindingSnapshot
    val registry: UnderlyingNetworkRegistry

    init {
        // Seeds candidates from the initial, active and enumerated networks; construction throws
        // IllegalStateException when none of them can be selected.
        val binding = synchronized(lock) {
            addSnapshotCandidatesLocked(initialNetwork)
            selectLocked()
        } ?: error("No eligible physical network is available")
        val initialSnapshot = binding.binding.copy(revision = INITIAL_NETWORK_BINDING_REVISION)
        selectedSnapshot = initialSnapshot
        selectionState = UnderlyingNetworkTransitionPolicy.initial(binding.selection)
        registry = UnderlyingNetworkRegistry(initialSnapshot)
    }

    // Can be called only once and not after close; `started` is set before registering so a second
    // call fails even while the first is still registering.
    fun start() {
        synchronized(lock) {
            check(!closed) { "Underlying network controller is closed" }
            check(!started) { "Underlying network controller is already started" }
            started = true
        }
        try {
            connectivityManager.registerNetworkCallback(generalRequest(), generalCallback)
            // A close that ran meanwhile saw nothing registered, so the callback is released here.
            if (synchronized(lock) { closed.also { generalRegistered = !it } }) {
                unregisterSafely(generalCallback)
                return
            }
        } catch (exception: RuntimeException) {
            // Registration failed, so `started` is reset and the failure is rethrown as
            // IllegalStateException.
            synchronized(lock) { started = false }
            Log.e(TAG, "Physical network callback registration failed", exception)
            throw IllegalStateException("Physical network monitoring is unavailable", exception)
        }

        try {
            // A failed cellular request is only logged; monitoring through the general callback
            // goes on.
            connectivityManager.requestNetwork(cellularRequest(), cellularCallback)
            if (synchronized(lock) { closed.also { cellularRequested = !it } }) unregisterSafely(cellularCallback)
        } catch (exception: RuntimeException) {
            Log.w(TAG, "Concurrent cellular network request is unavailable", exception)
        }
    }

    // Reads the committed state under the lock, so the snapshot and revision always come from the
    // same reconciliation.
    fun currentAvailability(): UnderlyingNetworkBindingAvailability = synchronized(lock) {
        when (selectionState.availability) {
            is UnderlyingNetworkSelectionAvailability.Available -> {
                UnderlyingNetworkBindingAvailability.Available(selectedSnapshot)
            }
            UnderlyingNetworkSelectionAvailability.NoEligibleNetwork -> {
                UnderlyingNetworkBindingAvailability.NoEligibleNetwork(selectionState.revision)
            }
        }
    }

    // Throws IllegalStateException while no eligible network exists; use currentAvailability to
    // avoid that.
    fun current(): UnderlyingNetworkBindingSnapshot = when (val availability = currentAvailability()) {
        is UnderlyingNetworkBindingAvailability.Available -> availability.snapshot
        is UnderlyingNetworkBindingAvailability.NoEligibleNetwork -> {
            error("No eligible physical network is available")
        }
    }

    // Snapshots passed to onChanged are not written to the registry by this class; callers apply
    // them here.
    fun applyToRegistry(snapshot: UnderlyingNetworkBindingSnapshot): Boolean {
        return registry.apply(snapshot)
    }

    override fun close() {
        if (!closeSafely()) error("Underlying network callbacks could not be released")
    }

    // Returns true on repeated calls. The flags are taken and cleared under the lock, and the
    // callbacks are unregistered after it is released. Returns false if either unregister call
    // threw.
    fun closeSafely(): Boolean {
        val callbacksToRelease = synchronized(lock) {
            if (closed) return true
            closed = true
            val shouldRelease = generalRegistered to cellularRequested
            started = false
            generalRegistered = false
            cellularRequested = false
            networks.clear()
            shouldRelease
        }
        val generalReleased = !callbacksToRelease.first || unregisterSafely(generalCallback)
        val cellularReleased = !callbacksToRelease.second || unregisterSafely(cellularCallback)
        // Cancels any pending settle re-check; a check that still runs returns early because
        // `closed` is set.
        settleHandler.removeCallbacks(settleRunnable)
        return generalReleased && cellularReleased
    }

    private fun callback() = object : ConnectivityManager.NetworkCallback() {
        // A first appearance reads capabilities directly, but updateNetwork keeps capabilities
        // already recorded for this handle.
        override fun onAvailable(network: Network) {
            updateNetwork(network, readCapabilities(network), authoritativeCapabilities = false)
        }

        override fun onCapabilitiesChanged(
            network: Network,
            networkCapabilities: NetworkCapabilities,
        ) {
            // Capabilities delivered by the system replace whatever was recorded.
            updateNetwork(network, networkCapabilities, authoritativeCapabilities = true)
        }

        override fun onLost(network: Network) {
            val removed = synchronized(lock) {
                // Publishes only when the handle was actually tracked, so losses of ignored or
                // untracked networks cause no reselection.
                !closed && networks.remove(network.networkHandle) != null
            }
            if (removed) publishCurrent()
        }
    }

    private fun updateNetwork(
        network: Network,
        capabilities: NetworkCapabilities?,
        authoritativeCapabilities: Boolean,
    ) {
        val added = synchronized(lock) {
            // Once 16 handles are tracked, new handles are dropped, but networks already in the
            // map still get updates.
            if (closed || networks.size >= MAX_TRACKED_NETWORKS && !networks.containsKey(network.networkHandle)) {
                false
            } else {
                val existing = networks[network.networkHandle]
                // Example: if onCapabilitiesChanged already stored capabilities, a later
                // onAvailable for the same handle keeps them and only refreshes the Network
                // object.
                val resolvedCapabilities = if (authoritativeCapabilities) {
                    capabilities
                } else {
                    existing?.capabilities ?: capabilities
                }
                networks[network.networkHandle] = ObservedUnderlyingNetwork(
                    network = network,
                    capabilities = resolvedCapabilities,
                )
                true
            }
        }
        if (added) publishCurrent()
    }

    // Runs in order: initial network, active network, then all networks sorted by handle. Sorting
    // keeps the map's insertion order stable from one call to the next. Each query may fail
    // without losing what earlier steps found.
    private fun addSnapshotCandidatesLocked(initialNetwork: Network) {
        addSnapshotCandidateLocked(initialNetwork)
        try {
            connectivityManager.activeNetwork?.let { active ->
                if (networks.size < MAX_TRACKED_NETWORKS) addSnapshotCandidateLocked(active)
            }
        } catch (_: RuntimeException) {
            // The remaining candidate sources are still used when this query fails.
        }
        try {
            connectivityManager.allNetworks
                .sortedBy(Network::getNetworkHandle)
                .forEach { network ->
                    if (networks.size < MAX_TRACKED_NETWORKS) addSnapshotCandidateLocked(network)
                }
        } catch (_: RuntimeException) {
            // Callback-derived state remains usable when network enumeration fails.
        }
    }

    private fun addSnapshotCandidateLocked(network: Network) {
        val existing = networks[network.networkHandle]
        // Entries with known capabilities are kept; an entry whose capabilities are null gets a
        // fresh read.
        if (existing?.capabilities != null) return
        networks[network.networkHandle] = ObservedUnderlyingNetwork(
            network = network,
            capabilities = readCapabilities(network),
        )
    }

    // A failed lookup yields null, and selectLocked skips networks with null capabilities.
    private fun readCapabilities(network: Network): NetworkCapabilities? {
        return try {
            connectivityManager.getNetworkCapabilities(network)
        } catch (_: RuntimeException) {
            null
        }
    }

    private fun publishCurrent() {
        // Does nothing at all while isCurrent() is false, not even cancelling a pending settle
        // re-check.
        if (!isCurrent()) return
        var changed: UnderlyingNetworkBindingSnapshot? = null
        var unavailable: UnderlyingNetworkBindingAvailability.NoEligibleNetwork? = null
        var settleDelay: Long? = null
        synchronized(lock) {
            if (closed) return
            val binding = selectLocked()
            val now = elapsedRealtimeMillis()
            val previousState = selectionState
            try {
                selectionState = UnderlyingNetworkTransitionPolicy.reconcile(
                    previous = previousState,
                    proposed = binding?.selection,
                    elapsedRealtimeMillis = now,
                )
            } catch (exception: IllegalStateException) {
                Log.e(TAG, "Physical network binding revision is exhausted", exception)
                // The state stays unchanged and nothing is published; the settle re-check is still
                // cancelled below because settleDelay stays null.
                return@synchronized
            }
            // A new revision means the policy committed a change; an unchanged revision means no
            // change, or a change that is still pending.
            if (selectionState.revision != previousState.revision) {
                when (val availability = selectionState.availability) {
                    is UnderlyingNetworkSelectionAvailability.Available -> {
                        val committedSelection = checkNotNull(binding) {
                            "Committed physical network selection disappeared under lock"
                        }
                        preferredPrimaryHandle = committedSelection.selection.primary.stableId
                        selectedSnapshot = committedSelection.binding.copy(
                            revision = selectionState.revision,
                        )
                        changed = selectedSnapshot
                    }
                    UnderlyingNetworkSelectionAvailability.NoEligibleNetwork -> {
                        // The registry records the no-network revision under the lock, before
                        // onUnavailable runs outside it.
                        check(registry.markUnavailable(selectionState.revision)) {
                            "No-eligible-network revision was rejected by registry"
                        }
                        Log.w(TAG, "No validated physical network is currently eligible")
                        unavailable = UnderlyingNetworkBindingAvailability.NoEligibleNetwork(
                            selectionState.revision,
                        )
                    }
                }
            } else {
                // A pending change is re-evaluated once 3 seconds have passed since it appeared.
                settleDelay = selectionState.pendingSinceElapsedMillis
                    ?.let { pendingSince ->
                        val elapsed = now - pendingSince
                        (SECONDARY_NETWORK_SETTLE_MILLIS - elapsed).coerceAtLeast(1L)
                    }
            }
        }
        // Any earlier settle re-check is always cancelled, so at most one is queued. Example:
        // pending since 1000 ms and now 2500 ms gives a delay of SECONDARY_NETWORK_SETTLE_MILLIS
        // minus 1500, and never less than 1 ms once that time is overdue.
        settleHandler.removeCallbacks(settleRunnable)
        settleDelay?.let { delay ->
            if (!settleHandler.postDelayed(settleRunnable, delay)) {
                Log.e(TAG, "Physical network settle callback could not be scheduled")
            }
        }
        // Listeners run after the lock is released, so they can call back into this controller.
        changed?.let(onChanged)
        unavailable?.let(onUnavailable)
    }

    private fun selectLocked(): SelectedUnderlyingNetworkBinding? {
        // The active network only sets the isActive flag; if the query fails, no candidate is
        // active.
        val activeHandle = try {
            connectivityManager.activeNetwork?.networkHandle
        } catch (_: RuntimeException) {
            null
        }
        // Networks whose capabilities are still unknown never become candidates.
        val candidates = networks.values.mapNotNull { observed ->
            val capabilities = observed.capabilities ?: return@mapNotNull null
            val network = observed.network
            UnderlyingNetworkCandidate(
                stableId = network.networkHandle,
                isPrevious = network.networkHandle == preferredPrimaryHandle,
                isActive = activeHandle == network.networkHandle,
                isVpnTransport = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN),
                hasNotVpnCapability = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN),
                hasInternetCapability = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET),
                isValidated = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED),
                isNotSuspended =
                    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED),
                transport = capabilities.underlyingTransportForController(),
                isCaptivePortal = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL),
            )
        }
        val selection = UnderlyingNetworkSelectionPolicy.selectPair(
            candidates = candidates,
            preferPrevious = true,
        ) ?: return null

        // getValue assumes the policy returns only stable ids taken from the candidates, which all
        // come from the map.
        val primary = networks.getValue(selection.primary.stableId).network
        val secondary = selection.secondary?.let { secondaryCandidate ->
            networks.getValue(secondaryCandidate.stableId).network
        }
        return SelectedUnderlyingNetworkBinding(
            selection = selection,
            binding = UnderlyingNetworkBindingSnapshot(
                primary = primary,
                secondary = secondary,
            ),
        )
    }

    // Returns false instead of throwing, so closeSafely can try both callbacks and report the
    // combined result.
    private fun unregisterSafely(callback: ConnectivityManager.NetworkCallback): Boolean {
        return try {
            connectivityManager.unregisterNetworkCallback(callback)
            true
        } catch (exception: RuntimeException) {
            Log.e(TAG, "Physical network callback cleanup failed", exception)
            false
        }
    }

    // Matches any network that offers internet and is not a VPN, whatever its transport.
    private fun generalRequest(): NetworkRequest {
        val builder = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
        return builder.build()
    }

    // Asks the system to bring up cellular even while another network is the default, so it can be
    // picked as a secondary.
    private fun cellularRequest(): NetworkRequest {
        val builder = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
        return builder.build()
    }

    private companion object {
        const val TAG = "MinoLiaNetworks"
        const val MAX_TRACKED_NETWORKS = 16
    }
}

/**
 * Compares only the network handles and ignores revisions; two snapshots without a secondary match
 * on the primary alone.
 */
internal fun UnderlyingNetworkBindingSnapshot.hasSameNetworks(
    other: UnderlyingNetworkBindingSnapshot,
): Boolean {
    return primary.networkHandle == other.primary.networkHandle &&
        secondary?.networkHandle == other.secondary?.networkHandle
}

/**
 * Checks transports in priority order, so a network that reports both Wi-Fi and cellular is
 * classified as Wi-Fi.
 */
private fun NetworkCapabilities.underlyingTransportForController(): UnderlyingNetworkTransport {
    return when {
        hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> UnderlyingNetworkTransport.ETHERNET
        hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> UnderlyingNetworkTransport.WIFI
        hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> UnderlyingNetworkTransport.CELLULAR
        else -> UnderlyingNetworkTransport.OTHER
    }
}
