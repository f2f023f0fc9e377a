package ru.minolia.app.core

/**
 * One sanitized physical path with its per-path telemetry.
 */
data class TelemetryPhysicalPath(
    val pathId: String,
    val transport: TelemetryPathTransport,
    val role: TelemetryPathRole,
    val state: TelemetryPathState,
    val ageMillis: Long,
    val rttMillis: Long?,
    val traffic: TelemetryTraffic,
    val lastError: TelemetryErrorCategory?,
    val successfulReconnects: Long = 0,
    val quality: TelemetryPathQuality? = null,
    val clientUdp: TelemetryClientUdpDiagnostics? = null,
    val nativeTransport: TelemetryNativeTransport? = null,
)
