/*
 * Shows the status section: the connection status line, live telemetry while the engine reports
 * it, and the list of ended sessions. LimStatus collects three stores. TelemetryCard splits one
 * VpnTelemetry into session totals, then a block for each physical path and each logical session,
 * and either block may end in UdpDiagnostics. The per-path rates come in a map beside the
 * snapshot, keyed by path id. Each path looks up its own rate, while the card total sums the whole
 * map. HistoryEntry draws one ended session. The helpers at the end turn counts, rates, durations
 * and permille values into text, and ValueRow, transportLabel and rateText are module-visible.
 */
package ru.minolia.app.ui

import android.content.Context
import android.text.format.DateUtils
import android.text.format.Formatter
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Date
import ru.minolia.app.R
import ru.minolia.app.core.TelemetryClientUdpDiagnostics
import ru.minolia.app.core.TelemetryLogicalSession
import ru.minolia.app.core.TelemetryLogicalState
import ru.minolia.app.core.TelemetryNativeTcpMode
import ru.minolia.app.core.TelemetryNativeUdpMode
import ru.minolia.app.core.TelemetryPathRate
import ru.minolia.app.core.TelemetryPathRole
import ru.minolia.app.core.TelemetryPathState
import ru.minolia.app.core.TelemetryPathTransport
import ru.minolia.app.core.TelemetryPhysicalPath
import ru.minolia.app.core.TelemetryTraffic
import ru.minolia.app.core.VpnConnectionState
import ru.minolia.app.core.VpnSessionEndReason
import ru.minolia.app.core.VpnSessionEndRecord
import ru.minolia.app.core.VpnSessionHistoryStore
import ru.minolia.app.core.VpnStatusStore
import ru.minolia.app.core.VpnTelemetry
import ru.minolia.app.core.VpnTelemetryStore
import ru.minolia.app.core.connectionFailureCode
import ru.minolia.app.service.saturatingSum

@Composable
internal fun LimStatus() {
    // The status line and the choice of the waiting card below both read this value.
    val status by VpnStatusStore.status.collectAsState()
    // Collecting the telemetry is what makes the service poll the engine often, so the flow is
    // read only while a screen that shows it is open.
    val telemetry by VpnTelemetryStore.telemetry.collectAsState()
    // Entries are drawn in the order the store keeps them.
    val history by VpnSessionHistoryStore.history.collectAsState()

    LimScreen {
        SectionCard {
            Text(stringResource(R.string.status_label), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
            Text(statusText(status), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        }
        // The value is copied into a local so the null check smart-casts it, since a delegated
        // property cannot be smart-cast.
        val current = telemetry
        // There are three cases. With telemetry, the full card is shown. Without it while
        // connected, a card says it is waiting. In any other state, no telemetry card appears at
        // all.
        if (current != null) {
            TelemetryCard(current)
        } else if (status.state == VpnConnectionState.CONNECTED) {
            SectionCard {
                Text(stringResource(R.string.telemetry_title), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                Text(stringResource(R.string.telemetry_waiting), color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        SectionCard {
            Text(stringResource(R.string.history_title), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            // The note and the loop do not depend on each other: an empty list draws only the
            // note, and a non-empty one draws only its entries.
            if (history.isEmpty()) {
                Text(stringResource(R.string.history_empty), color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            history.forEach { HistoryEntry(it) }
        }
    }
}

@Composable
private fun TelemetryCard(telemetry: VpnTelemetry) {
    // Formatter needs a Context to format sizes for the current locale, so the context is read
    // once and passed to every helper below.
    val context = LocalContext.current
    val snapshot = telemetry.snapshot
    val session = snapshot.session
    SectionCard {
        Row {
            Text(
                stringResource(R.string.telemetry_title),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
            )
            Text(stringResource(R.string.telemetry_live), color = MaterialTheme.colorScheme.primary, fontSize = 13.sp)
        }
        // A snapshot can arrive before a session exists. The title and live badge still show, and
        // return@SectionCard leaves only the card's content lambda.
        if (session == null) {
            Text(stringResource(R.string.telemetry_waiting), color = MaterialTheme.colorScheme.onSurfaceVariant)
            return@SectionCard
        }
        val paths = session.physicalPaths
        // Duration is measured against the snapshot's own sampling time rather than the device
        // clock. For example, a snapshot taken 90_000 ms after connecting reads as 90 seconds.
        Text(
            stringResource(
                R.string.telemetry_session_format,
                elapsedText(snapshot.sampledAtUnixMillis - session.connectedAtUnixMillis),
            ),
        )
        Text(stringResource(R.string.telemetry_reconnects_format, session.reconnectCount), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
        // Shows how many physical paths and logical sessions the session holds, both as list
        // sizes.
        ValueRow(
            stringResource(R.string.telemetry_device_android),
            stringResource(R.string.telemetry_structure_format, paths.size, session.logicalSessions.size),
        )
        // Sums every rate in the map, whatever path it belongs to. An empty map reads as zero in
        // both directions.
        ValueRow(stringResource(R.string.telemetry_speed), ratePairText(context, telemetry.pathRates.values))
        // Engines on schema 1 report no session total, so the paths are added up instead.
        val traffic = snapshot.sessionTraffic ?: TelemetryTraffic(
            uplinkBytes = paths.saturatingSum { it.traffic.uplinkBytes },
            downlinkBytes = paths.saturatingSum { it.traffic.downlinkBytes },
            uplinkPackets = paths.saturatingSum { it.traffic.uplinkPackets },
            downlinkPackets = paths.saturatingSum { it.traffic.downlinkPackets },
        )
        // The same two rows are reused for each path, so session totals and path totals read the
        // same way.
        TrafficRows(context, traffic)
        // Only zero and one path get a note. With two or more, the when matches nothing and adds
        // nothing.
        when (paths.size) {
            0 -> Text(stringResource(R.string.telemetry_no_physical_path), color = MaterialTheme.colorScheme.onSurfaceVariant)
            1 -> Text(stringResource(R.string.telemetry_single_path_notice), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
        }
        // The rate lookup gives null for a path with no rate in the map, and PhysicalPath then
        // leaves out its speed row.
        paths.forEach { PhysicalPath(context, it, telemetry.pathRates[it.pathId]) }
        // The divider and the hint appear only when at least one logical session follows.
        if (session.logicalSessions.isNotEmpty()) {
            HorizontalDivider()
            Text(stringResource(R.string.telemetry_active_total_hint), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
        }
        session.logicalSessions.forEach { LogicalSession(context, it) }
    }
}

@Composable
private fun TrafficRows(context: Context, traffic: TelemetryTraffic) {
    ValueRow(
        stringResource(R.string.telemetry_traffic),
        stringResource(
            R.string.telemetry_transfer_pair,
            Formatter.formatShortFileSize(context, traffic.uplinkBytes),
            Formatter.formatShortFileSize(context, traffic.downlinkBytes),
        ),
    )
    ValueRow(
        stringResource(R.string.telemetry_packets),
        stringResource(R.string.telemetry_transfer_pair, traffic.uplinkPackets.toString(), traffic.downlinkPackets.toString()),
    )
}

@Composable
private fun PhysicalPath(context: Context, path: TelemetryPhysicalPath, rate: TelemetryPathRate?) {
    HorizontalDivider()
    // The header joins the transport, role and state labels with a middle dot.
    Text(
        "${transportLabel(path.transport)} · ${pathRoleLabel(path.role)} · ${pathStateLabel(path.state)}",
        fontWeight = FontWeight.SemiBold,
    )
    // Until the first measurement, rttMillis is null and the row shows the waiting text.
    Text(
        path.rttMillis?.let { stringResource(R.string.telemetry_rtt_format, it) }
            ?: stringResource(R.string.telemetry_rtt_waiting),
    )
    // The single rate is wrapped in a list so ratePairText can show it as an uplink and downlink
    // pair.
    rate?.let { ValueRow(stringResource(R.string.telemetry_speed), ratePairText(context, listOf(it))) }
    TrafficRows(context, path.traffic)
    // elapsedText clamps a negative age to zero.
    ValueRow(stringResource(R.string.telemetry_path_age), elapsedText(path.ageMillis))
    // The category name is the diagnostic the server owner looks up; it has no translation.
    path.lastError?.let { ValueRow(stringResource(R.string.telemetry_path_error), it.name) }
    // The reconnect line is hidden while the count is zero.
    if (path.successfulReconnects > 0) {
        Text(stringResource(R.string.telemetry_path_reconnects_format, path.successfulReconnects), fontSize = 13.sp)
    }
    val quality = path.quality
    // With no quality block there is a single note. Once the block exists, each metric falls back
    // to the waiting text on its own.
    if (quality == null) {
        Text(stringResource(R.string.telemetry_quality_unavailable), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
    } else {
        ValueRow(
            stringResource(R.string.telemetry_jitter),
            quality.jitterMillis?.let { stringResource(R.string.telemetry_millis_format, it) } ?: waitingText(),
        )
        // A loss of 25 permille, for example, reads as 2.5 %.
        ValueRow(stringResource(R.string.telemetry_probe_loss), quality.probeLossPermille?.let(::permilleText) ?: waitingText())
        // Worked number: 8_000_000 bits per second becomes 1_000_000 bytes per second before
        // formatting. The integer division drops any remainder under 8 bits.
        ValueRow(
            stringResource(R.string.telemetry_observed_goodput),
            // Goodput comes in bits per second; the other rates are shown in bytes.
            quality.observedGoodputBitsPerSecond?.let { rateText(context, it / 8) } ?: waitingText(),
        )
        ValueRow(stringResource(R.string.telemetry_queue_pressure), quality.queueFillPermille?.let(::permilleText) ?: waitingText())
        // Shows the probe and goodput sample counts behind the figures above.
        Text(
            stringResource(R.string.telemetry_quality_samples_format, quality.probeSamples, quality.goodputSamples),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
        )
    }
    // The whole native transport block is skipped when the path reports none. Both whens have no
    // else, so a new mode fails to compile until it gets a label.
    path.nativeTransport?.let { native ->
        ValueRow(
            stringResource(R.string.telemetry_tcp_data_path),
            stringResource(
                when (native.tcpMode) {
                    TelemetryNativeTcpMode.UNAVAILABLE -> R.string.telemetry_native_unavailable
                    TelemetryNativeTcpMode.LEGACY_FRAMED -> R.string.telemetry_native_legacy_framed
                    TelemetryNativeTcpMode.QUIC_NATIVE_STREAMS -> R.string.telemetry_native_quic_streams
                },
            ),
        )
        // The count of native TCP streams opened is shown beside the TCP mode.
        Text(
            stringResource(R.string.telemetry_native_streams_opened_format, native.openedNativeTcpStreams),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
        )
        ValueRow(
            stringResource(R.string.telemetry_udp_data_path),
            stringResource(
                when (native.udpMode) {
                    TelemetryNativeUdpMode.UNAVAILABLE -> R.string.telemetry_native_unavailable
                    TelemetryNativeUdpMode.LEGACY_FRAMED -> R.string.telemetry_native_legacy_framed
                    TelemetryNativeUdpMode.QUIC_DATAGRAM -> R.string.telemetry_native_quic_datagram
                },
            ),
        )
    }
    // The client UDP counters are drawn only when this path reports them.
    path.clientUdp?.let { UdpDiagnostics(context, it) }
}

@Composable
private fun LogicalSession(context: Context, session: TelemetryLogicalSession) {
    Row {
        // weight(1f) pushes the state label to the right end of the row.
        Text(stringResource(R.string.telemetry_logical_session), modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
        Text(
            stringResource(
                when (session.state) {
                    TelemetryLogicalState.ACTIVE -> R.string.telemetry_state_active
                    TelemetryLogicalState.RESUMING -> R.string.telemetry_state_resuming
                    TelemetryLogicalState.CLOSED -> R.string.telemetry_state_closed
                },
            ),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
    // Protocol names are not translated.
    Text(
        "TCP ${session.activeTcpStreams} / ${session.totalTcpStreams} · " +
            "UDP ${session.activeUdpAssociations} / ${session.totalUdpAssociations} · DNS ${session.dnsRequests}",
        fontSize = 13.sp,
    )
    // Group UDP counts show only when the session reports them, as active associations against
    // those ever created.
    session.groupUdp?.let {
        Text(
            stringResource(R.string.telemetry_group_udp_format, it.activeAssociations, it.associationsCreated),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
        )
    }
    // A logical session can carry its own client UDP counters, which use the same block as a path
    // does.
    session.clientUdp?.let { UdpDiagnostics(context, it) }
}

@Composable
private fun UdpDiagnostics(context: Context, udp: TelemetryClientUdpDiagnostics) {
    Text(stringResource(R.string.telemetry_udp_diagnostics), fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
    // The three queue drop counters are added into one figure, so 2 local, 0 receive and 5 route
    // drops show 7.
    ValueRow(
        stringResource(R.string.telemetry_udp_queue_drops),
        (udp.localQueueDrops + udp.receiveQueueDrops + udp.datagramRouteQueueDrops).toString(),
    )
    // Each of these rows pairs two counters as "first / second", in the order their label names
    // them.
    ValueRow(stringResource(R.string.telemetry_udp_gap_loss), "${udp.sequenceGapEstimate} / ${udp.inferredLosses}")
    ValueRow(stringResource(R.string.telemetry_udp_reorder_duplicate), "${udp.reorderedRecoveries} / ${udp.duplicateDrops}")
    ValueRow(stringResource(R.string.telemetry_udp_migrations), udp.pathMigrations.toString())
    // The count and total size of expired datagram reassemblies share one muted line.
    Text(
        stringResource(
            R.string.telemetry_udp_expired_format,
            udp.datagramExpiredReassemblies,
            Formatter.formatShortFileSize(context, udp.datagramExpiredReassemblyBytes),
        ),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 12.sp,
    )
}

@Composable
private fun HistoryEntry(record: VpnSessionEndRecord) {
    val context = LocalContext.current
    // A session counts as failed if it ended on a runtime failure or its cleanup failed. A user
    // stop whose cleanup failed therefore still gets the failure badge.
    val failed = record.reason == VpnSessionEndReason.RUNTIME_FAILURE || record.cleanupFailed
    HorizontalDivider()
    Row {
        // The start time goes into history_time_format as a Date, and the formatted time and the
        // duration then fill history_session_format.
        Text(
            stringResource(
                R.string.history_session_format,
                stringResource(R.string.history_time_format, Date(record.startedAtUnixMillis)),
                elapsedText(record.durationMillis),
            ),
            modifier = Modifier.weight(1f),
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            stringResource(if (failed) R.string.history_badge_failure else R.string.history_badge_completed),
            color = if (failed) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
            fontSize = 13.sp,
        )
    }
    // The when has no else, so every VpnSessionEndReason must map to a text here.
    Text(
        stringResource(
            when (record.reason) {
                VpnSessionEndReason.USER_REQUESTED -> R.string.history_reason_user
                VpnSessionEndReason.VPN_PERMISSION_REVOKED -> R.string.history_reason_permission_revoked
                VpnSessionEndReason.RUNTIME_FAILURE -> R.string.history_reason_transport_closed
                VpnSessionEndReason.SERVICE_DESTROYED -> R.string.history_reason_service_destroyed
            },
        ),
    )
    // The diagnostic code line shows only when the record keeps the failure that started the end.
    record.originalFailure?.let {
        Text(stringResource(R.string.failure_diagnostic_code, connectionFailureCode(it)), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
    }
    if (record.cleanupFailed) {
        Text(stringResource(R.string.history_cleanup_failed), color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
    }
    val summary = record.telemetry
    // Records without a telemetry summary show a note and return from HistoryEntry, which skips
    // every summary row below.
    if (summary == null) {
        Text(stringResource(R.string.history_no_telemetry), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
        return
    }
    // The unknown text is resolved once and reused for each missing summary field.
    val unknown = stringResource(R.string.history_unknown_value)
    ValueRow(stringResource(R.string.history_last_channel), summary.transport?.let { transportLabel(it) } ?: unknown)
    ValueRow(
        stringResource(R.string.history_latency),
        summary.rttMillis?.let { stringResource(R.string.telemetry_millis_format, it) } ?: unknown,
    )
    ValueRow(
        stringResource(R.string.history_structure),
        stringResource(R.string.history_structure_format, summary.physicalPathCount, summary.logicalSessionCount),
    )
    ValueRow(
        stringResource(R.string.telemetry_traffic),
        stringResource(
            R.string.telemetry_transfer_pair,
            Formatter.formatShortFileSize(context, summary.uplinkBytes),
            Formatter.formatShortFileSize(context, summary.downlinkBytes),
        ),
    )
}

@Composable
internal fun ValueRow(label: String, value: String) {
    // The label takes the free width and the value sits at the right, 10 dp apart.
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(label, modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
        Text(value, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * The when has no else, so a new transport fails to compile until it gets a label.
 */
@Composable
internal fun transportLabel(transport: TelemetryPathTransport): String = stringResource(
    when (transport) {
        TelemetryPathTransport.TLS_TCP -> R.string.telemetry_transport_tls_tcp
        TelemetryPathTransport.QUIC -> R.string.telemetry_transport_quic
        TelemetryPathTransport.REALITY -> R.string.telemetry_transport_reality
    },
)

@Composable
private fun pathRoleLabel(role: TelemetryPathRole): String = stringResource(
    when (role) {
        TelemetryPathRole.PRIMARY -> R.string.telemetry_role_primary
        TelemetryPathRole.HOT_STANDBY -> R.string.telemetry_role_hot_standby
        TelemetryPathRole.ACTIVE -> R.string.telemetry_role_active
    },
)

@Composable
private fun pathStateLabel(state: TelemetryPathState): String = stringResource(
    when (state) {
        TelemetryPathState.CONNECTING -> R.string.telemetry_state_connecting
        TelemetryPathState.ACTIVE -> R.string.telemetry_state_active
        TelemetryPathState.DEGRADED -> R.string.telemetry_state_degraded
        TelemetryPathState.CLOSED -> R.string.telemetry_state_closed
    },
)

/**
 * The byte count is formatted as a short size first, then placed into the rate format.
 */
@Composable
internal fun rateText(context: Context, bytesPerSecond: Long): String =
    stringResource(R.string.telemetry_rate_format, Formatter.formatShortFileSize(context, bytesPerSecond))

/**
 * Uplink and downlink are summed separately, and an empty collection sums to 0. For example,
 * uplinks of 100 and 250 bytes per second give 350.
 */
@Composable
private fun ratePairText(context: Context, rates: Collection<TelemetryPathRate>): String = stringResource(
    R.string.telemetry_transfer_pair,
    rateText(context, rates.sumOf { it.uplinkBytesPerSecond }),
    rateText(context, rates.sumOf { it.downlinkBytesPerSecond }),
)

/**
 * This is the placeholder for any quality value not measured yet.
 */
@Composable
private fun waitingText(): String = stringResource(R.string.telemetry_value_waiting)

/** Example: 3_723_000 ms reads "1:02:03". A clock step backwards reads "0:00". */
private fun elapsedText(millis: Long): String = DateUtils.formatElapsedTime(millis.coerceAtLeast(0) / 1000)

/** Example: 25 permille reads "2.5 %". */
private fun permilleText(permille: Long): String = "${permille / 10}.${permille % 10} %"
