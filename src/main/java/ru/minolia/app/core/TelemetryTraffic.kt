package ru.minolia.app.core

/** Sanitized traffic counters; these carry no packet contents or destinations. */
data class TelemetryTraffic(
    val uplinkBytes: Long,
    val downlinkBytes: Long,
    val uplinkPackets: Long,
    val downlinkPackets: Long,
)
