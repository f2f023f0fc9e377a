/*
 * Defines which session end records count as valid and how a new record joins the history. append
 * puts the new record first and keeps older valid records behind it up to the cap. Persistence and
 * the store both depend on isValid, so a record it rejects can never be saved or loaded.
 */
package ru.minolia.app.core

private const val UINT_MAX = 0xFFFF_FFFFL

private const val MAX_SESSION_ID_BYTES = 64

internal object VpnSessionHistoryPolicy {
    /**
     * These are the only failures that may be stored with RUNTIME_FAILURE.
     */
    private val runtimeFailures = setOf(
        VpnFailure.TRANSPORT_SESSION_CLOSED,
        VpnFailure.TCP_FLOW_ENGINE_STOPPED,
        VpnFailure.UDP_FLOW_ENGINE_STOPPED,
        VpnFailure.NETSTACK_RUNTIME_STOPPED,
        VpnFailure.NATIVE_RUNTIME_STOPPED,
    )

    fun append(
        current: List<VpnSessionEndRecord>,
        record: VpnSessionEndRecord,
    ): List<VpnSessionEndRecord> {
        // An invalid new record throws IllegalArgumentException before any list is built.
        require(isValid(record)) { "VPN session history record is invalid" }
        // Newest first, keeping at most 16 records.
        return buildList(MAX_VPN_SESSION_HISTORY_RECORDS) {
            add(record)
            // Invalid older records are dropped silently, and take(15) counts only valid ones. For
            // example, 20 valid old records yield the new record plus the first 15 of them.
            current.asSequence()
                .filter(VpnSessionHistoryPolicy::isValid)
                .take(15)
                .forEach(::add)
        }
    }

    fun isValid(record: VpnSessionEndRecord): Boolean {
        if (
            record.startedAtUnixMillis < 0L ||
            record.endedAtUnixMillis < 0L ||
            record.durationMillis < 0L
        ) {
            return false
        }

        // Used as an expression over the enum, this when must be exhaustive, so a new reason won't
        // compile until it is classified here.
        val failureIsValid = when (record.reason) {
            VpnSessionEndReason.USER_REQUESTED,
            VpnSessionEndReason.VPN_PERMISSION_REVOKED,
            VpnSessionEndReason.SERVICE_DESTROYED,
            -> record.originalFailure == null
            // A null original failure is not in the set, so a runtime failure without a cause is
            // invalid.
            VpnSessionEndReason.RUNTIME_FAILURE -> record.originalFailure in runtimeFailures
        }
        return failureIsValid && record.telemetry?.let(::isValid) ?: true
    }

    private fun isValid(summary: VpnSessionTelemetrySummary): Boolean {
        val sessionIdIsValid = summary.sessionId?.let(::isSafeSessionId) ?: true
        val countsAreValid = summary.physicalPathCount in 0..4 &&
            summary.logicalSessionCount in 0..4
        // RTT must fit the unsigned 32-bit range, 0 to 4294967295 ms.
        val rttIsValid = summary.rttMillis?.let { it in 0..UINT_MAX } ?: true
        val numericValuesAreValid = listOf(
            summary.uplinkBytes,
            summary.downlinkBytes,
            summary.uplinkPackets,
            summary.downlinkPackets,
            summary.activeTcpStreams,
            summary.totalTcpStreams,
            summary.activeUdpAssociations,
            summary.totalUdpAssociations,
            summary.dnsRequests,
        ).all { it >= 0L }
        return sessionIdIsValid && countsAreValid && rttIsValid && numericValuesAreValid
    }

    /**
     * Empty is rejected because persistence writes a missing id as an empty string. The length is
     * counted in UTF-8 bytes, so 33 two-byte Cyrillic letters make 66 bytes and fail. trim rejects
     * leading or trailing whitespace.
     */
    private fun isSafeSessionId(value: String): Boolean {
        return value.isNotEmpty() &&
            value.toByteArray(Charsets.UTF_8).size <= MAX_SESSION_ID_BYTES &&
            value.trim() == value &&
            value.none(Char::isISOControl)
    }
}
