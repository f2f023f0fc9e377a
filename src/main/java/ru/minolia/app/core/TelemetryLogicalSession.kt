/*
 * Holds one logical session's telemetry snapshot: lifecycle state, stream and association
 * counters, and DNS requests.
 */
package ru.minolia.app.core

/**
 * Both UDP diagnostics default to null, so callers may omit them.
 */
data class TelemetryLogicalSession(
    val logicalSessionId: String,
    val state: TelemetryLogicalState,
    val activeTcpStreams: Long,
    val totalTcpStreams: Long,
    val activeUdpAssociations: Long,
    val totalUdpAssociations: Long,
    val dnsRequests: Long,
    val clientUdp: TelemetryClientUdpDiagnostics? = null,
    val groupUdp: TelemetryGroupUdpDiagnostics? = null
)
