/*
 * One telemetry sample: time, connection state, optional session and traffic, with the schema
 * version defaulting to 1.
 */
package ru.minolia.app.core

internal data class NativeTelemetrySnapshot(
    val sampledAtUnixMillis: Long,
    val state: NativeTelemetryConnectionState,
    val session: TelemetryAuthenticatedSession?,
    val schemaVersion: Int = 1,
    val sessionTraffic: TelemetryTraffic? = null,
)
