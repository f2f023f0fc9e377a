/*
 * Keeps a list of VPN session end records in a private SharedPreferences file as flat keys: a
 * schema version, a record count, and one fixed group of fields for each record under an indexed
 * prefix. save rejects lists that are too long or hold an invalid record, then wipes the file and
 * rewrites every key in one synchronous commit. load rebuilds the list only when the stored key
 * set is exactly the one that count implies and every decoded record passes
 * VpnSessionHistoryPolicy. Any mismatch makes load throw rather than return partial data.
 */
package ru.minolia.app.core

import android.content.Context
import android.content.SharedPreferences

internal class VpnSessionHistoryPersistence(
    context: Context,
) {
    private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    /**
     * Records come back in saved index order. Throws IllegalArgumentException for a wrong schema,
     * count or key set, an unknown enum name, or a record that fails validation; a value stored
     * with another type makes the typed getters throw ClassCastException.
     */
    fun load(): List<VpnSessionEndRecord> {
        val values = preferences.all
        // A file with no keys at all is a first run or a cleared history, not corruption, so it
        // yields an empty list.
        if (values.isEmpty()) return emptyList()

        // A missing version reads as 0 and fails here, like any version other than SCHEMA_VERSION.
        require(preferences.getInt(KEY_SCHEMA_VERSION, 0) == SCHEMA_VERSION) {
            "Unsupported VPN session history schema"
        }
        // A missing count reads as -1, which is outside the accepted range.
        val count = preferences.getInt(KEY_COUNT, -1)
        require(count in 0..MAX_VPN_SESSION_HISTORY_RECORDS) {
            "VPN session history count is invalid"
        }
        // Exact set equality: one missing field or any stray key fails, such as record_5_reason
        // when count is 5. With count 2 the expected set has 2 + 2 × 22 = 46 keys.
        require(values.keys == expectedKeys(count)) {
            "VPN session history fields are invalid"
        }

        return List(count) { index ->
            decodeRecord(index).also { record ->
                require(VpnSessionHistoryPolicy.isValid(record)) {
                    "VPN session history record is invalid"
                }
            }
        }
    }

    /**
     * Invalid input throws before the file is touched. Otherwise returns the result of commit,
     * which is true only if the write succeeded.
     */
    fun save(records: List<VpnSessionEndRecord>): Boolean {
        require(records.size <= MAX_VPN_SESSION_HISTORY_RECORDS) {
            "VPN session history is too large"
        }
        require(records.all(VpnSessionHistoryPolicy::isValid)) {
            "VPN session history contains an invalid record"
        }

        // SharedPreferences performs clear before the puts at commit time, so old keys go and the
        // new ones stay. This drops leftover keys from a longer earlier list, which would
        // otherwise break load's key-set check.
        val editor = preferences.edit()
            .clear()
            .putInt(KEY_SCHEMA_VERSION, SCHEMA_VERSION)
            .putInt(KEY_COUNT, records.size)
        records.forEachIndexed { index, record -> encodeRecord(editor, index, record) }
        return editor.commit()
    }

    /**
     * Commits synchronously and returns whether it succeeded; after this load returns an empty
     * list.
     */
    fun clear(): Boolean = preferences.edit().clear().commit()

    /**
     * After load's key-set check every key is present, so the -1 and empty defaults only guard the
     * typed getters. An empty reason makes valueOf throw, and an empty original failure decodes to
     * null.
     */
    private fun decodeRecord(index: Int): VpnSessionEndRecord {
        val prefix = recordPrefix(index)
        return VpnSessionEndRecord(
            startedAtUnixMillis = preferences.getLong("$prefix$FIELD_STARTED_AT", -1L),
            endedAtUnixMillis = preferences.getLong("$prefix$FIELD_ENDED_AT", -1L),
            durationMillis = preferences.getLong("$prefix$FIELD_DURATION", -1L),
            reason = VpnSessionEndReason.valueOf(preferences.getString("$prefix$FIELD_REASON", "").orEmpty()),
            originalFailure = preferences.getString("$prefix$FIELD_ORIGINAL_FAILURE", "")
                ?.takeIf { it.isNotEmpty() }
                ?.let(VpnFailure::valueOf),
            cleanupFailed = preferences.getBoolean("$prefix$FIELD_CLEANUP_FAILED", false),
            telemetry = if (preferences.getBoolean("$prefix$FIELD_HAS_TELEMETRY", false)) decodeTelemetry(prefix) else null,
        )
    }

    /**
     * Empty strings stand for a null session id, transport or last path error, and NULL_LONG for
     * no RTT. The policy accepts only RTT values from 0 upward, so -1 never clashes with a real
     * value.
     */
    private fun decodeTelemetry(prefix: String): VpnSessionTelemetrySummary {
        val rawTransport = preferences.getString("$prefix$FIELD_TRANSPORT", "")
            ?.takeIf { it.isNotEmpty() }
        val rawError = preferences.getString("$prefix$FIELD_LAST_PATH_ERROR", "")
            ?.takeIf { it.isNotEmpty() }
        return VpnSessionTelemetrySummary(
            sessionId = preferences.getString("$prefix$FIELD_SESSION_ID", "")?.takeIf(String::isNotEmpty),
            transport = rawTransport?.let(TelemetryPathTransport::valueOf),
            rttMillis = preferences.getLong("$prefix$FIELD_RTT", NULL_LONG)
                .takeIf { it != NULL_LONG },
            lastPathError = rawError?.let(TelemetryErrorCategory::valueOf),
            physicalPathCount = preferences.getInt("$prefix$FIELD_PHYSICAL_PATHS", -1),
            logicalSessionCount = preferences.getInt("$prefix$FIELD_LOGICAL_SESSIONS", -1),
            uplinkBytes = preferences.getLong("$prefix$FIELD_UPLINK_BYTES", -1L),
            downlinkBytes = preferences.getLong("$prefix$FIELD_DOWNLINK_BYTES", -1L),
            uplinkPackets = preferences.getLong("$prefix$FIELD_UPLINK_PACKETS", -1L),
            downlinkPackets = preferences.getLong("$prefix$FIELD_DOWNLINK_PACKETS", -1L),
            activeTcpStreams = preferences.getLong("$prefix$FIELD_ACTIVE_TCP", -1L),
            totalTcpStreams = preferences.getLong("$prefix$FIELD_TOTAL_TCP", -1L),
            activeUdpAssociations = preferences.getLong("$prefix$FIELD_ACTIVE_UDP", -1L),
            totalUdpAssociations = preferences.getLong("$prefix$FIELD_TOTAL_UDP", -1L),
            dnsRequests = preferences.getLong("$prefix$FIELD_DNS_REQUESTS", -1L),
        )
    }

    private fun encodeRecord(
        editor: SharedPreferences.Editor,
        index: Int,
        record: VpnSessionEndRecord,
    ) {
        // For example, index 0 gives keys such as record_0_started_at_unix_ms.
        val prefix = recordPrefix(index)
        editor.putLong("$prefix$FIELD_STARTED_AT", record.startedAtUnixMillis)
            .putLong("$prefix$FIELD_ENDED_AT", record.endedAtUnixMillis)
            .putLong("$prefix$FIELD_DURATION", record.durationMillis)
            .putString("$prefix$FIELD_REASON", record.reason.name)
            .putString("$prefix$FIELD_ORIGINAL_FAILURE", record.originalFailure?.name.orEmpty())
            .putBoolean("$prefix$FIELD_CLEANUP_FAILED", record.cleanupFailed)
            .putBoolean("$prefix$FIELD_HAS_TELEMETRY", record.telemetry != null)

        // Every telemetry key is written even when telemetry is null, using empty strings,
        // NULL_LONG and zeros, so each record has the full field set load expects. Only
        // has_telemetry decides whether these keys are read back.
        val telemetry = record.telemetry
        editor.putString("$prefix$FIELD_SESSION_ID", telemetry?.sessionId.orEmpty())
            .putString("$prefix$FIELD_TRANSPORT", telemetry?.transport?.name.orEmpty())
            .putLong("$prefix$FIELD_RTT", telemetry?.rttMillis ?: NULL_LONG)
            .putString("$prefix$FIELD_LAST_PATH_ERROR", telemetry?.lastPathError?.name.orEmpty())
            .putInt("$prefix$FIELD_PHYSICAL_PATHS", telemetry?.physicalPathCount ?: 0)
            .putInt("$prefix$FIELD_LOGICAL_SESSIONS", telemetry?.logicalSessionCount ?: 0)
            .putLong("$prefix$FIELD_UPLINK_BYTES", telemetry?.uplinkBytes ?: 0L)
            .putLong("$prefix$FIELD_DOWNLINK_BYTES", telemetry?.downlinkBytes ?: 0L)
            .putLong("$prefix$FIELD_UPLINK_PACKETS", telemetry?.uplinkPackets ?: 0L)
            .putLong("$prefix$FIELD_DOWNLINK_PACKETS", telemetry?.downlinkPackets ?: 0L)
            .putLong("$prefix$FIELD_ACTIVE_TCP", telemetry?.activeTcpStreams ?: 0L)
            .putLong("$prefix$FIELD_TOTAL_TCP", telemetry?.totalTcpStreams ?: 0L)
            .putLong("$prefix$FIELD_ACTIVE_UDP", telemetry?.activeUdpAssociations ?: 0L)
            .putLong("$prefix$FIELD_TOTAL_UDP", telemetry?.totalUdpAssociations ?: 0L)
            .putLong("$prefix$FIELD_DNS_REQUESTS", telemetry?.dnsRequests ?: 0L)
    }

    /**
     * The two header keys plus every entry of RECORD_FIELDS under each of the count prefixes.
     */
    private fun expectedKeys(count: Int): Set<String> = buildSet {
        add(KEY_SCHEMA_VERSION)
        add(KEY_COUNT)
        repeat(count) { index ->
            val prefix = recordPrefix(index)
            RECORD_FIELDS.forEach { field -> add(prefix + field) }
        }
    }

    private fun recordPrefix(index: Int): String = "record_${index}_"

    private companion object {
        const val PREFERENCES_NAME = "lim_vpn_session_history_v1"
        const val SCHEMA_VERSION = 1

        const val KEY_SCHEMA_VERSION = "schema_version"
        const val KEY_COUNT = "count"

        const val FIELD_STARTED_AT = "started_at_unix_ms"
        const val FIELD_ENDED_AT = "ended_at_unix_ms"
        const val FIELD_DURATION = "duration_ms"
        const val FIELD_REASON = "reason"
        const val FIELD_ORIGINAL_FAILURE = "original_failure"
        const val FIELD_CLEANUP_FAILED = "cleanup_failed"
        const val FIELD_HAS_TELEMETRY = "has_telemetry"
        const val FIELD_SESSION_ID = "session_id"
        const val FIELD_TRANSPORT = "transport"
        const val FIELD_RTT = "rtt_ms"
        const val FIELD_LAST_PATH_ERROR = "last_path_error"
        const val FIELD_PHYSICAL_PATHS = "physical_path_count"
        const val FIELD_LOGICAL_SESSIONS = "logical_session_count"
        const val FIELD_UPLINK_BYTES = "uplink_bytes"
        const val FIELD_DOWNLINK_BYTES = "downlink_bytes"
        const val FIELD_UPLINK_PACKETS = "uplink_packets"
        const val FIELD_DOWNLINK_PACKETS = "downlink_packets"
        const val FIELD_ACTIVE_TCP = "active_tcp_streams"
        const val FIELD_TOTAL_TCP = "total_tcp_streams"
        const val FIELD_ACTIVE_UDP = "active_udp_associations"
        const val FIELD_TOTAL_UDP = "total_udp_associations"
        const val FIELD_DNS_REQUESTS = "dns_requests"

        /**
         * Must match exactly the keys encodeRecord writes. A field written but not listed here, or
         * listed but not written, makes every load that has records fail the key-set check.
         */
        val RECORD_FIELDS = setOf(
            FIELD_STARTED_AT, FIELD_ENDED_AT, FIELD_DURATION, FIELD_REASON,
            FIELD_ORIGINAL_FAILURE, FIELD_CLEANUP_FAILED, FIELD_HAS_TELEMETRY,
            FIELD_SESSION_ID, FIELD_TRANSPORT, FIELD_RTT, FIELD_LAST_PATH_ERROR,
            FIELD_PHYSICAL_PATHS, FIELD_LOGICAL_SESSIONS, FIELD_UPLINK_BYTES,
            FIELD_DOWNLINK_BYTES, FIELD_UPLINK_PACKETS, FIELD_DOWNLINK_PACKETS,
            FIELD_ACTIVE_TCP, FIELD_TOTAL_TCP, FIELD_ACTIVE_UDP, FIELD_TOTAL_UDP,
            FIELD_DNS_REQUESTS,
        )

        // Stored in place of a missing RTT value.
        const val NULL_LONG = -1L
    }
}
