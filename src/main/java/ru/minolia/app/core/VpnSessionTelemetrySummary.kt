/*
 * Carries one VPN session's telemetry: the session id, transport, RTT and last path error may each
 * be null, while the path, session, traffic, stream, association and DNS counters are always set.
 */
package ru.minolia.app.core

data class VpnSessionTelemetrySummary(
    val sessionId: String?,
    val transport: TelemetryPathTransport?,
    val rttMillis: Long?,
    val lastPathError: TelemetryErrorCategory?,
    val physicalPathCount: Int,
    val logicalSessionCount: Int,
    val uplinkBytes: Long,
    val downlinkBytes: Long,
    val uplinkPackets: Long,
    val downlinkPackets: Long,
    val activeTcpStreams: Long,
    val totalTcpStreams: Long,
    val activeUdpAssociations: Long,
    val totalUdpAssociations: Long,
    val dnsRequests: Long,
)
