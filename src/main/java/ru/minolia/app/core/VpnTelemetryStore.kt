/*
 * Publishes each native telemetry snapshot together with per-path upload and download rates,
 * computed against the counters kept for that path from the previous snapshot. publish and reset
 * are synchronized on this object, so the session id, the stored counters and the published value
 * change under one lock. A snapshot with no session, or a call to reset, clears the stored
 * counters and publishes null. Collectors read telemetry, and subscriberCount reports how many are
 * collecting it.
 */
package ru.minolia.app.core

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Decorates each native snapshot with rates derived from the previous frame. */
internal object VpnTelemetryStore {
    private val mutableTelemetry = MutableStateFlow<VpnTelemetry?>(null)
    val telemetry: StateFlow<VpnTelemetry?> = mutableTelemetry.asStateFlow()
    val subscriberCount: StateFlow<Int> = mutableTelemetry.subscriptionCount

    private var sessionId: String? = null
    private val previousPaths = mutableMapOf<String, PreviousPath>()

    @Synchronized
    fun publish(snapshot: NativeTelemetrySnapshot) {
        val session = snapshot.session
        if (session == null) {
            resetLocked()
            return
        }
        // A new session id drops every stored counter, so no rate is ever computed across two
        // sessions.
        if (sessionId != session.sessionId) {
            previousPaths.clear()
            sessionId = session.sessionId
        }
        // Keys join the session id and the path id; stored counters for paths absent from this
        // snapshot are pruned after the rates are built.
        val activeKeys = session.physicalPaths
            .mapTo(HashSet(session.physicalPaths.size)) { path ->
                "${session.sessionId}:${path.pathId}"
            }
        val rates = session.physicalPaths.associate { path ->
            val key = "${session.sessionId}:${path.pathId}"
            val previous = previousPaths[key]
            val elapsed = previous?.let { snapshot.sampledAtUnixMillis - it.sampledAtUnixMillis } ?: 0L
            // A first sample, a counter that went down, or a time gap that is not positive gives
            // zero rates instead of a negative or undefined rate.
            val rate = if (
                previous != null &&
                path.traffic.uplinkBytes >= previous.uplinkBytes &&
                path.traffic.downlinkBytes >= previous.downlinkBytes &&
                elapsed > 0
            ) {
                TelemetryPathRate(
                    uplinkBytesPerSecond = ratePerSecond(
                        path.traffic.uplinkBytes - previous.uplinkBytes,
                        elapsed,
                    ),
                    downlinkBytesPerSecond = ratePerSecond(
                        path.traffic.downlinkBytes - previous.downlinkBytes,
                        elapsed,
                    ),
                )
            } else {
                TelemetryPathRate(0, 0)
            }
            // Stored even when the rate was zero, so the next snapshot measures from this one.
            previousPaths[key] = PreviousPath(
                sampledAtUnixMillis = snapshot.sampledAtUnixMillis,
                uplinkBytes = path.traffic.uplinkBytes,
                downlinkBytes = path.traffic.downlinkBytes,
            )
            // If two paths share an id, the later path's rate is the one kept in the map.
            path.pathId to rate
        }
        previousPaths.keys.retainAll(activeKeys)
        mutableTelemetry.value = VpnTelemetry(snapshot = snapshot, pathRates = rates)
    }

    @Synchronized
    fun reset() {
        resetLocked()
    }

    private fun resetLocked() {
        sessionId = null
        previousPaths.clear()
        mutableTelemetry.value = null
    }

    /**
     * Example: 5000 bytes over 2000 ms gives 5000 × 1000 / 2000 = 2500 bytes per second; doing the
     * math in doubles and capping at Long.MAX_VALUE keeps large deltas from overflowing.
     */
    private fun ratePerSecond(deltaBytes: Long, elapsedMillis: Long): Long =
        if (deltaBytes <= 0 || elapsedMillis <= 0) {
            0
        } else {
            ((deltaBytes.toDouble() * 1000.0) / elapsedMillis.toDouble())
                .coerceAtMost(Long.MAX_VALUE.toDouble())
                .toLong()
        }

    private data class PreviousPath(
        val sampledAtUnixMillis: Long,
        val uplinkBytes: Long,
        val downlinkBytes: Long,
    )
}
