/*
 * Tracks one VPN session at a time. start opens the session, observe keeps the newest snapshot
 * that carries session data, and finish closes the session and builds a VpnSessionEndRecord with a
 * telemetry summary. start must be paired with finish: a second start before finish fails its
 * check, and finish without an open session returns null. saturatingSum adds non-negative counters
 * without overflowing.
 */
package ru.minolia.app.service

import ru.minolia.app.core.NativeTelemetrySnapshot
import ru.minolia.app.core.TelemetryPathState
import ru.minolia.app.core.VpnFailure
import ru.minolia.app.core.VpnSessionEndReason
import ru.minolia.app.core.VpnSessionEndRecord
import ru.minolia.app.core.VpnSessionHistoryPolicy
import ru.minolia.app.core.VpnSessionTelemetrySummary

/**
 * Keeps the latest native telemetry snapshot of the current VPN session and turns
 * it into an end-of-session record.
 */
internal class VpnSessionDiagnosticsTracker {

    /**
     * Null means no session is open. start sets it, finish clears it, and observe does nothing
     * while it is null.
     */
    private var activeSession: ActiveSession? = null

    fun start(startedAtUnixMillis: Long, startedAtElapsedMillis: Long) {
        require(startedAtUnixMillis >= 0 && startedAtElapsedMillis >= 0) {
            "VPN session start time is invalid"
        }
        // check throws IllegalStateException, so finish has to run before the next start.
        check(activeSession == null) { "VPN session diagnostics are already active" }
        activeSession = ActiveSession(startedAtUnixMillis, startedAtElapsedMillis)
    }

    /** Only caches the snapshot; snapshots without a session are ignored. */
    fun observe(snapshot: NativeTelemetrySnapshot) {
        activeSession?.let { active ->
            if (snapshot.session != null) {
                active.lastSnapshot = snapshot
            }
        }
    }

    fun finish(
        reason: VpnSessionEndReason,
        originalFailure: VpnFailure?,
        cleanupFailed: Boolean,
        endedAtUnixMillis: Long,
        endedAtElapsedMillis: Long,
    ): VpnSessionEndRecord? {
        require(endedAtUnixMillis >= 0 && endedAtElapsedMillis >= 0) {
            "VPN session end time is invalid"
        }
        val active = activeSession ?: return null
        // This is cleared before the record is built, so the session stays closed even if the
        // later require throws, and a repeated finish returns null.
        activeSession = null
        // Duration comes from the elapsed clock, not from wall-clock time. An end earlier than the
        // start records 0 instead of a negative value; for example, a start of 5000 and an end of
        // 65000 give 60000 ms.
        val durationMillis = if (endedAtElapsedMillis >= active.startedAtElapsedMillis) {
            endedAtElapsedMillis - active.startedAtElapsedMillis
        } else {
            0L
        }
        return VpnSessionEndRecord(
            startedAtUnixMillis = active.startedAtUnixMillis,
            endedAtUnixMillis = endedAtUnixMillis,
            durationMillis = durationMillis,
            reason = reason,
            originalFailure = originalFailure,
            cleanupFailed = cleanupFailed,
            telemetry = active.lastSnapshot?.summarize(),
        ).also { record ->
            require(VpnSessionHistoryPolicy.isValid(record)) {
                "VPN session diagnostics produced an invalid record"
            }
        }
    }

    private fun NativeTelemetrySnapshot.summarize(): VpnSessionTelemetrySummary? {
        val current = session ?: return null
        // The first ACTIVE path is preferred, then the first path of any state. With no paths,
        // selectedPath is null and transport stays null.
        val selectedPath = current.physicalPaths.firstOrNull {
            it.state == TelemetryPathState.ACTIVE
        } ?: current.physicalPaths.firstOrNull()
        // Each field falls back in turn. RTT and last error come from the selected path, else from
        // the first path that has one. Byte and packet counts come from sessionTraffic, else from
        // the sum over physical paths. Stream, association and DNS counts are always summed over
        // logical sessions.
        return VpnSessionTelemetrySummary(
            sessionId = current.sessionId,
            transport = selectedPath?.transport,
            rttMillis = selectedPath?.rttMillis
                ?: current.physicalPaths.firstNotNullOfOrNull { it.rttMillis },
            lastPathError = selectedPath?.lastError
                ?: current.physicalPaths.firstNotNullOfOrNull { it.lastError },
            physicalPathCount = current.physicalPaths.size,
            logicalSessionCount = current.logicalSessions.size,
            uplinkBytes = sessionTraffic?.uplinkBytes
                ?: current.physicalPaths.saturatingSum { it.traffic.uplinkBytes },
            downlinkBytes = sessionTraffic?.downlinkBytes
                ?: current.physicalPaths.saturatingSum { it.traffic.downlinkBytes },
            uplinkPackets = sessionTraffic?.uplinkPackets
                ?: current.physicalPaths.saturatingSum { it.traffic.uplinkPackets },
            downlinkPackets = sessionTraffic?.downlinkPackets
                ?: current.physicalPaths.saturatingSum { it.traffic.downlinkPackets },
            activeTcpStreams = current.logicalSessions.saturatingSum {
                it.activeTcpStreams
            },
            totalTcpStreams = current.logicalSessions.saturatingSum {
                it.totalTcpStreams
            },
            activeUdpAssociations = current.logicalSessions.saturatingSum {
                it.activeUdpAssociations
            },
            totalUdpAssociations = current.logicalSessions.saturatingSum {
                it.totalUdpAssociations
            },
            dnsRequests = current.logicalSessions.saturatingSum { it.dnsRequests },
        )
    }

    /**
     * lastSnapshot stays null until observe sees a snapshot with a session; while it is null,
     * finish records no telemetry.
     */
    private data class ActiveSession(
        val startedAtUnixMillis: Long,
        val startedAtElapsedMillis: Long,
        var lastSnapshot: NativeTelemetrySnapshot? = null,
    )
}

internal inline fun <T> Iterable<T>.saturatingSum(selector: (T) -> Long): Long {
    var total = 0L
    for (element in this) {
        // Negative values count as 0, so they cannot lower the total.
        val value = selector(element).coerceAtLeast(0L)
        // Comparing against the remaining headroom avoids overflow, and once the total reaches
        // Long.MAX_VALUE it stays there. For example, MAX_VALUE - 10 plus 20 gives MAX_VALUE.
        total = if (Long.MAX_VALUE - total < value) {
            Long.MAX_VALUE
        } else {
            total + value
        }
    }
    return total
}
