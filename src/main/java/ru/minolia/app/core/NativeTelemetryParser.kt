/*
 * Turns a native telemetry JSON payload of 1 to 12288 UTF-8 bytes into a NativeTelemetrySnapshot,
 * accepting schema versions 1 and 2 and rejecting any object whose keys differ from the expected
 * set for its level. Control runs top-down: parse checks the envelope, then parseSession builds
 * the paths and logical sessions. Schema 2 paths and logical sessions may also hold nested
 * quality, client UDP, group UDP and native transport objects, each read by its own parser. The
 * schema version chosen at the top is passed down and picks both the allowed key sets and the
 * counter bounds. Every failure surfaces as an exception, mostly IllegalArgumentException from
 * require or the explicit enum throws.
 */
package ru.minolia.app.core

import java.util.Locale
import org.json.JSONObject

/**
 * Stateless singleton; the key sets below are fixed at object initialization and shared by every
 * parse call.
 */
internal object NativeTelemetryParser {
    /**
     * Upper bound on payload size in bytes, checked before any JSON work so oversized input is
     * never decoded.
     */
    private const val MAX_BYTES = 12288

    /**
     * Exact key set of the root object; session_traffic is added to it only for schema 2 payloads
     * that carry that key.
     */
    private val topLevelFields = setOf(
        "schema_version",
        "sampled_at_unix_ms",
        "state",
        "session",
    )
    /**
     * Keys of the session object, identical in both schema versions.
     */
    private val sessionFields = setOf(
        "session_id",
        "connected_at_unix_ms",
        "reconnect_count",
        "physical_paths",
        "logical_sessions",
    )
    /**
     * Schema 1 path keys; a schema 1 path carrying any schema 2 key fails the exact-field check.
     */
    private val pathFields = setOf(
        "path_id",
        "transport",
        "role",
        "state",
        "age_ms",
        "rtt_ms",
        "traffic",
        "last_error",
    )
    /**
     * Schema 2 path keys are the schema 1 set plus four extras, so a schema 2 path must carry all
     * of them, even if only as null.
     */
    private val pathV2Fields = pathFields + setOf(
        "successful_reconnects",
        "quality",
        "client_udp",
        "native_transport",
    )
    /**
     * Shared by per-path traffic and the top-level session_traffic object.
     */
    private val trafficFields = setOf(
        "uplink_bytes",
        "downlink_bytes",
        "uplink_packets",
        "downlink_packets",
    )
    /**
     * Schema 1 logical session keys; schema 2 adds two nullable diagnostic objects.
     */
    private val logicalFields = setOf(
        "logical_session_id",
        "state",
        "active_tcp_streams",
        "total_tcp_streams",
        "active_udp_associations",
        "total_udp_associations",
        "dns_requests",
    )
    /**
     * The extra keys are required in schema 2 even when their values are null, since the
     * exact-field check demands them.
     */
    private val logicalV2Fields = logicalFields + setOf("client_udp", "group_udp")
    /**
     * Five of these keys may be null and are read as optional counters; the three sample and drop
     * counts are required.
     */
    private val qualityFields = setOf(
        "smoothed_rtt_ms",
        "jitter_ms",
        "probe_loss_permille",
        "observed_goodput_bps",
        "queue_fill_permille",
        "queue_drop_events",
        "probe_samples",
        "goodput_samples",
    )
    /**
     * Every key here is a required counter read through requireSafeCounter; none may be absent or
     * null.
     */
    private val clientUdpFields = setOf(
        "local_queue_drops",
        "receive_queue_drops",
        "unknown_association_drops",
        "replay_drops",
        "duplicate_drops",
        "too_old_drops",
        "sequence_gap_estimate",
        "inferred_losses",
        "reordered_recoveries",
        "flow_capacity_drops",
        "response_backpressure_events",
        "path_migrations",
        "migration_capacity_drops",
        "datagram_send_timeouts",
        "datagram_partial_delivery_unknown",
        "datagram_route_queue_drops",
        "datagram_route_byte_drops",
        "datagram_malformed_drops",
        "datagram_expired_reassemblies",
        "datagram_expired_reassembly_bytes",
        "datagram_unknown_route_drops",
    )
    /**
     * Group-level UDP counters for a logical session, all required; path_migrations and
     * unknown_association_drops share names with the client set but live in a separate object.
     */
    private val groupUdpFields = setOf(
        "active_associations",
        "associations_created",
        "path_attachments",
        "path_migrations",
        "capacity_drops",
        "conflicting_opens",
        "replayed_open_drops",
        "stale_epoch_open_drops",
        "nonsequential_epoch_open_drops",
        "stale_path_drops",
        "stale_datagram_epoch_drops",
        "stale_close_path_drops",
        "stale_close_epoch_drops",
        "unknown_association_drops",
        "uplink_duplicate_drops",
        "uplink_too_old_drops",
        "uplink_reordered_recoveries",
        "uplink_sequence_gap_estimate",
        "uplink_unresolved_gap_estimate",
        "uplink_queue_count_drops",
        "uplink_queue_byte_drops",
        "downlink_queue_count_drops",
        "downlink_queue_byte_drops",
        "downlink_no_path_drops",
    )

    /**
     * Validation runs in a fixed order: size, schema version, envelope keys, state, session,
     * session traffic, then the sample timestamp. The first failing check decides which exception
     * the caller sees.
     */
    fun parse(bytes: ByteArray): NativeTelemetrySnapshot {
        // Both an empty array and one of 12289 bytes fail here with the same message.
        require(bytes.isNotEmpty() && bytes.size <= MAX_BYTES) { "Native telemetry size is invalid" }
        // Bytes are decoded as UTF-8 before parsing, so the byte limit rather than the character
        // count is what was checked.
        val root = JSONObject(String(bytes, Charsets.UTF_8))
        // The version is read as a counter with 2 as its bound, and the explicit check below then
        // admits only 1 or 2, so 0 is rejected there.
        val schemaVersion = root.requireCounter("schema_version", 2L).toInt()
        // Only versions 1 and 2 are understood; each later branch tests schemaVersion == 2 and
        // treats anything else as schema 1.
        require(
            schemaVersion == 1 ||
                schemaVersion == 2,
        ) { "Unsupported native telemetry schema" }
        // session_traffic is optional and schema 2 only; a schema 1 payload containing it fails
        // the exact-field check because the key is not in topLevelFields.
        val hasSessionTraffic = schemaVersion == 2 &&
            root.has("session_traffic")
        // The expected set is built per call, so the presence of session_traffic changes which
        // keys count as extra or missing.
        requireExactFields(root, if (hasSessionTraffic) topLevelFields + "session_traffic" else topLevelFields)
        // State names are matched against enum entry names after uppercasing with Locale.ROOT, so
        // "connected" and "CONNECTED" both match, but any unknown name throws.
        val connection = requireString(root, "state").uppercase(Locale.ROOT)
            .let { raw -> NativeTelemetryConnectionState.entries.firstOrNull { it.name == raw } }
            ?: throw IllegalArgumentException("Native telemetry enum is invalid")
        // A JSON null session is allowed here; whether a missing session would pass is settled
        // earlier, since the exact-field check requires the key.
        val session = if (root.isNull("session")) {
            null
        } else {
            // The session is parsed before the CONNECTED check below, so a malformed session fails
            // with its own error first.
            parseSession(root.getJSONObject("session"), schemaVersion)
        }
        // A session may be null in any other state, but CONNECTED always needs one.
        require(
            connection != NativeTelemetryConnectionState.CONNECTED || session != null,
        ) { "Connected telemetry must contain a session" }
        // session_traffic may be present but null; that yields null traffic just like an absent
        // key.
        val traffic = if (hasSessionTraffic && !root.isNull("session_traffic")) {
            // Traffic totals without a session are refused even when the state is not CONNECTED.
            requireNotNull(session) { "Session traffic requires a session" }
            val value = root.getJSONObject("session_traffic")
            requireExactFields(value, trafficFields)
            // hasSessionTraffic implies schema 2 here, so this bound is always the safe-integer
            // limit.
            val maximum = maximumCounter(schemaVersion)
            TelemetryTraffic(
                uplinkBytes = value.requireCounter("uplink_bytes", maximum),
                downlinkBytes = value.requireCounter("downlink_bytes", maximum),
                uplinkPackets = value.requireCounter("uplink_packets", maximum),
                downlinkPackets = value.requireCounter("downlink_packets", maximum),
            )
        } else {
            // Absent or null session_traffic and all schema 1 payloads end up here.
            null
        }
        // The timestamp is read last, so an out-of-range sampled_at_unix_ms is reported only after
        // all nested structure has passed.
        return NativeTelemetrySnapshot(
            sampledAtUnixMillis = root.requireCounter(
                "sampled_at_unix_ms",
                maximumCounter(schemaVersion),
            ),
            state = connection,
            session = session,
            schemaVersion = schemaVersion,
            sessionTraffic = traffic,
        )
    }

    /**
     * Paths and logical sessions are parsed before the session identifier so the uniqueness check
     * sees fully built lists.
     */
    private fun parseSession(value: JSONObject, schemaVersion: Int): TelemetryAuthenticatedSession {
        requireExactFields(value, sessionFields)
        // Arrays go through mapBounded with a bound of 4; each element is handed to parsePath with
        // the same schema version.
        val paths = value.getJSONArray("physical_paths").mapBounded(4) {
            parsePath(it, schemaVersion)
        }
        // Logical sessions use the same bound of 4 as physical paths.
        val logicalSessions = value.getJSONArray("logical_sessions").mapBounded(4) {
            parseLogicalSession(it, schemaVersion)
        }
        // Identifier uniqueness is checked across both lists together by
        // NativeTelemetryConstraints.
        NativeTelemetryConstraints.requireUniqueSessionIdentifiers(paths, logicalSessions)
        // reconnectCount is capped at UInt.MAX_VALUE, 4294967295, in both schemas, unlike the
        // timestamp, whose bound depends on the schema.
        return TelemetryAuthenticatedSession(
            sessionId = requireIdentifier(value, "session_id"),
            connectedAtUnixMillis = value.requireCounter(
                "connected_at_unix_ms",
                maximumCounter(schemaVersion),
            ),
            reconnectCount = value.requireCounter("reconnect_count", UInt.MAX_VALUE.toLong()),
            physicalPaths = paths,
            logicalSessions = logicalSessions,
        )
    }

    /**
     * Schema 1 paths get defaults for the schema 2 fields: 0 successful reconnects and null
     * quality, client UDP and native transport.
     */
    private fun parsePath(value: JSONObject, schemaVersion: Int): TelemetryPhysicalPath {
        // The allowed key set depends on the version, so the same path JSON can be valid under one
        // schema and rejected under the other.
        requireExactFields(value, if (schemaVersion == 2) pathV2Fields else pathFields)
        // traffic must be a non-null object; unlike rtt_ms and last_error it has no null branch.
        val traffic = value.getJSONObject("traffic")
        // Path traffic uses the same four-key rule as session_traffic.
        requireExactFields(traffic, trafficFields)
        // Computed once and reused for age and all four traffic counters.
        val maximumCounter = maximumCounter(schemaVersion)
        // Each enum-valued field follows the uppercase-then-match-by-name rule, so an unknown name
        // throws as an invalid enum.
        return TelemetryPhysicalPath(
            pathId = requireIdentifier(value, "path_id"),
            transport = requireString(value, "transport").uppercase(Locale.ROOT)
                .let { raw -> TelemetryPathTransport.entries.firstOrNull { it.name == raw } }
                ?: throw IllegalArgumentException("Native telemetry enum is invalid"),
            role = requireString(value, "role").uppercase(Locale.ROOT)
                .let { raw -> TelemetryPathRole.entries.firstOrNull { it.name == raw } }
                ?: throw IllegalArgumentException("Native telemetry enum is invalid"),
            state = requireString(value, "state").uppercase(Locale.ROOT)
                .let { raw -> TelemetryPathState.entries.firstOrNull { it.name == raw } }
                ?: throw IllegalArgumentException("Native telemetry enum is invalid"),
            ageMillis = value.requireCounter("age_ms", maximumCounter),
            rttMillis = if (value.isNull("rtt_ms")) {
                // A null rtt_ms means no measurement and skips the RTT range check.
                null
            } else {
                // rtt_ms is read without a schema bound and then range-checked by
                // NativeTelemetryConstraints.requireRttMillis.
                NativeTelemetryConstraints.requireRttMillis(value.requireCounter("rtt_ms"))
            },
            traffic = TelemetryTraffic(
                uplinkBytes = traffic.requireCounter("uplink_bytes", maximumCounter),
                downlinkBytes = traffic.requireCounter("downlink_bytes", maximumCounter),
                uplinkPackets = traffic.requireCounter("uplink_packets", maximumCounter),
                downlinkPackets = traffic.requireCounter("downlink_packets", maximumCounter),
            ),
            lastError = if (value.isNull("last_error")) {
                // A null last_error means no error is recorded.
                null
            } else {
                // A non-null last_error must name a TelemetryErrorCategory entry,
                // case-insensitively.
                requireString(value, "last_error").uppercase(Locale.ROOT)
                    .let { raw -> TelemetryErrorCategory.entries.firstOrNull { it.name == raw } }
                    ?: throw IllegalArgumentException("Native telemetry enum is invalid")
            },
            successfulReconnects = if (schemaVersion == 2) {
                // Bounded by UInt.MAX_VALUE like the session's reconnect count.
                value.requireCounter("successful_reconnects", UInt.MAX_VALUE.toLong())
            } else {
                // Schema 1 paths carry no reconnect count, so 0 is filled in.
                0L
            },
            quality = if (schemaVersion == 2) value.parseNullableObject("quality", ::parseQuality) else null,
            clientUdp = if (schemaVersion == 2) {
                // Each schema 2 nested object may be null; parseNullableObject hands non-null
                // objects to the given parser.
                value.parseNullableObject("client_udp", ::parseClientUdp)
            } else {
                // Schema 1 has no client UDP block, so it is always null here.
                null
            },
            nativeTransport = if (schemaVersion == 2) {
                // Schema 2 only; parseNativeTransport enforces its own three-key set.
                value.parseNullableObject("native_transport", ::parseNativeTransport)
            } else {
                // Schema 1 paths never report a native transport.
                null
            },
        )
    }

    /**
     * The active counts are capped at UInt.MAX_VALUE in both schemas, while total and DNS counts
     * use the schema bound.
     */
    private fun parseLogicalSession(value: JSONObject, schemaVersion: Int): TelemetryLogicalSession {
        // Schema 2 demands client_udp and group_udp keys even when both are null.
        requireExactFields(value, if (schemaVersion == 2) logicalV2Fields else logicalFields)
        // For schema 2 this bound is 9007199254740991; for schema 1 it is Long.MAX_VALUE.
        val maximumCounter = maximumCounter(schemaVersion)
        // The state enum must match TelemetryLogicalState after uppercasing; there is no fallback
        // entry.
        return TelemetryLogicalSession(
            logicalSessionId = requireIdentifier(value, "logical_session_id"),
            state = requireString(value, "state").uppercase(Locale.ROOT)
                .let { raw -> TelemetryLogicalState.entries.firstOrNull { it.name == raw } }
                ?: throw IllegalArgumentException("Native telemetry enum is invalid"),
            activeTcpStreams = value.requireCounter("active_tcp_streams", UInt.MAX_VALUE.toLong()),
            totalTcpStreams = value.requireCounter("total_tcp_streams", maximumCounter),
            activeUdpAssociations = value.requireCounter("active_udp_associations", UInt.MAX_VALUE.toLong()),
            totalUdpAssociations = value.requireCounter("total_udp_associations", maximumCounter),
            dnsRequests = value.requireCounter("dns_requests", maximumCounter),
            clientUdp = if (schemaVersion == 2) {
                // The same client UDP parser is used for paths and logical sessions, with the same
                // 21 required counters.
                value.parseNullableObject("client_udp", ::parseClientUdp)
            } else {
                // Schema 1 logical sessions carry no UDP diagnostics.
                null
            },
            groupUdp = if (schemaVersion == 2) {
                // Group UDP diagnostics exist only for logical sessions in schema 2.
                value.parseNullableObject("group_udp", ::parseGroupUdp)
            } else {
                // Schema 1 has no group UDP block.
                null
            },
        )
    }

    /**
     * Only reached for schema 2, through parseNullableObject, so value is never null here.
     */
    private fun parseQuality(value: JSONObject): TelemetryPathQuality {
        // All eight keys must be present; a nullable metric still appears, with a null value.
        requireExactFields(value, qualityFields)
        // Nullable metrics use optionalCounter and then, where a range applies, a
        // NativeTelemetryConstraints check; a null value skips the check.
        return TelemetryPathQuality(
            smoothedRttMillis = value.optionalCounter("smoothed_rtt_ms")?.let {
                // Smoothed RTT uses the same range rule as a path's rtt_ms.
                NativeTelemetryConstraints.requireRttMillis(it)
            },
            jitterMillis = value.optionalCounter("jitter_ms")?.let {
                // Jitter is checked with the RTT range rule as well.
                NativeTelemetryConstraints.requireRttMillis(it)
            },
            probeLossPermille = value.optionalCounter("probe_loss_permille")?.let {
                // Loss is in parts per thousand and passes through requirePermille.
                NativeTelemetryConstraints.requirePermille(it)
            },
            observedGoodputBitsPerSecond = value.optionalCounter("observed_goodput_bps"),
            queueFillPermille = value.optionalCounter("queue_fill_permille")?.let {
                // Queue fill is also per mille and uses the same permille check as probe loss.
                NativeTelemetryConstraints.requirePermille(it)
            },
            queueDropEvents = requireSafeCounter(value, "queue_drop_events"),
            probeSamples = requireSafeCounter(value, "probe_samples"),
            goodputSamples = requireSafeCounter(value, "goodput_samples"),
        )
    }

    /**
     * Every counter goes through requireSafeCounter with no per-field range rule, so a null or
     * missing value fails the whole parse.
     */
    private fun parseClientUdp(value: JSONObject): TelemetryClientUdpDiagnostics {
        // All 21 keys must be present, with no extras.
        requireExactFields(value, clientUdpFields)
        // Field order follows clientUdpFields; the constructor takes values by name, so reordering
        // either is harmless.
        return TelemetryClientUdpDiagnostics(
            localQueueDrops = requireSafeCounter(value, "local_queue_drops"),
            receiveQueueDrops = requireSafeCounter(value, "receive_queue_drops"),
            unknownAssociationDrops = requireSafeCounter(value, "unknown_association_drops"),
            replayDrops = requireSafeCounter(value, "replay_drops"),
            duplicateDrops = requireSafeCounter(value, "duplicate_drops"),
            tooOldDrops = requireSafeCounter(value, "too_old_drops"),
            sequenceGapEstimate = requireSafeCounter(value, "sequence_gap_estimate"),
            inferredLosses = requireSafeCounter(value, "inferred_losses"),
            reorderedRecoveries = requireSafeCounter(value, "reordered_recoveries"),
            flowCapacityDrops = requireSafeCounter(value, "flow_capacity_drops"),
            responseBackpressureEvents = requireSafeCounter(value, "response_backpressure_events"),
            pathMigrations = requireSafeCounter(value, "path_migrations"),
            migrationCapacityDrops = requireSafeCounter(value, "migration_capacity_drops"),
            datagramSendTimeouts = requireSafeCounter(value, "datagram_send_timeouts"),
            datagramPartialDeliveryUnknown = requireSafeCounter(
                value,
                "datagram_partial_delivery_unknown",
            ),
            datagramRouteQueueDrops = requireSafeCounter(value, "datagram_route_queue_drops"),
            datagramRouteByteDrops = requireSafeCounter(value, "datagram_route_byte_drops"),
            datagramMalformedDrops = requireSafeCounter(value, "datagram_malformed_drops"),
            datagramExpiredReassemblies = requireSafeCounter(
                value,
                "datagram_expired_reassemblies",
            ),
            datagramExpiredReassemblyBytes = requireSafeCounter(
                value,
                "datagram_expired_reassembly_bytes",
            ),
            datagramUnknownRouteDrops = requireSafeCounter(value, "datagram_unknown_route_drops"),
        )
    }

    /**
     * Like client UDP, every group counter is mandatory and read with requireSafeCounter.
     */
    private fun parseGroupUdp(value: JSONObject): TelemetryGroupUdpDiagnostics {
        // All 24 keys must be present, with no extras.
        requireExactFields(value, groupUdpFields)
        // Values are passed by name, so this order need not match groupUdpFields.
        return TelemetryGroupUdpDiagnostics(
            activeAssociations = requireSafeCounter(value, "active_associations"),
            associationsCreated = requireSafeCounter(value, "associations_created"),
            pathAttachments = requireSafeCounter(value, "path_attachments"),
            pathMigrations = requireSafeCounter(value, "path_migrations"),
            capacityDrops = requireSafeCounter(value, "capacity_drops"),
            conflictingOpens = requireSafeCounter(value, "conflicting_opens"),
            replayedOpenDrops = requireSafeCounter(value, "replayed_open_drops"),
            staleEpochOpenDrops = requireSafeCounter(value, "stale_epoch_open_drops"),
            nonsequentialEpochOpenDrops = requireSafeCounter(
                value,
                "nonsequential_epoch_open_drops",
            ),
            stalePathDrops = requireSafeCounter(value, "stale_path_drops"),
            staleDatagramEpochDrops = requireSafeCounter(value, "stale_datagram_epoch_drops"),
            staleClosePathDrops = requireSafeCounter(value, "stale_close_path_drops"),
            staleCloseEpochDrops = requireSafeCounter(value, "stale_close_epoch_drops"),
            unknownAssociationDrops = requireSafeCounter(value, "unknown_association_drops"),
            uplinkDuplicateDrops = requireSafeCounter(value, "uplink_duplicate_drops"),
            uplinkTooOldDrops = requireSafeCounter(value, "uplink_too_old_drops"),
            uplinkReorderedRecoveries = requireSafeCounter(value, "uplink_reordered_recoveries"),
            uplinkSequenceGapEstimate = requireSafeCounter(value, "uplink_sequence_gap_estimate"),
            uplinkUnresolvedGapEstimate = requireSafeCounter(value, "uplink_unresolved_gap_estimate"),
            uplinkQueueCountDrops = requireSafeCounter(value, "uplink_queue_count_drops"),
            uplinkQueueByteDrops = requireSafeCounter(value, "uplink_queue_byte_drops"),
            downlinkQueueCountDrops = requireSafeCounter(value, "downlink_queue_count_drops"),
            downlinkQueueByteDrops = requireSafeCounter(value, "downlink_queue_byte_drops"),
            downlinkNoPathDrops = requireSafeCounter(value, "downlink_no_path_drops"),
        )
    }

    /**
     * Two enum modes and one counter; an unknown mode name fails as an invalid enum.
     */
    private fun parseNativeTransport(value: JSONObject): TelemetryNativeTransport {
        // nativeTransportFields is declared below this function, but as an object property it is
        // set during object initialization, before any parse call can reach here.
        requireExactFields(value, nativeTransportFields)
        // Both modes are matched by uppercased name, like every other enum field in this parser.
        return TelemetryNativeTransport(
            tcpMode = requireString(value, "tcp_mode").uppercase(Locale.ROOT)
                .let { raw -> TelemetryNativeTcpMode.entries.firstOrNull { it.name == raw } }
                ?: throw IllegalArgumentException("Native telemetry enum is invalid"),
            udpMode = requireString(value, "udp_mode").uppercase(Locale.ROOT)
                .let { raw -> TelemetryNativeUdpMode.entries.firstOrNull { it.name == raw } }
                ?: throw IllegalArgumentException("Native telemetry enum is invalid"),
            openedNativeTcpStreams = requireSafeCounter(value, "opened_native_tcp_streams"),
        )
    }

    /**
     * Exact key set for the schema 2 native transport object.
     */
    private val nativeTransportFields = setOf(
        "tcp_mode",
        "udp_mode",
        "opened_native_tcp_streams",
    )

    // Schema 2 limits counters to 2^53 - 1, the largest integer a double holds exactly.
    private fun maximumCounter(schemaVersion: Int): Long =
        if (schemaVersion == 2) MAX_SAFE_JSON_INTEGER else Long.MAX_VALUE

    // The checks are receiver extensions in NativeTelemetry.kt; these keep the argument form used above.
    private fun requireString(json: JSONObject, name: String): String = json.requireString(name)
    /**
     * Takes the JSON object as an argument and forwards to the receiver form, matching the style
     * of requireString.
     */
    private fun requireIdentifier(json: JSONObject, name: String): String = json.requireIdentifier(name)
    /**
     * Used for all diagnostic counters, which share one bound, unlike requireCounter calls that
     * take a schema-dependent maximum.
     */
    private fun requireSafeCounter(json: JSONObject, name: String): Long = json.requireSafeCounter(name)
    /**
     * Shared by every parser level; this is where missing or unexpected keys are rejected.
     */
    private fun requireExactFields(json: JSONObject, expected: Set<String>) = json.requireExactFields(expected)
}
