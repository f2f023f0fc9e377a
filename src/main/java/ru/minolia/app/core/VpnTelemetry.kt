/*
 * Pairs a native telemetry snapshot with per-path rates keyed by string.
 */
package ru.minolia.app.core

internal data class VpnTelemetry(
    val snapshot: NativeTelemetrySnapshot,
    val pathRates: Map<String, TelemetryPathRate>,
)
