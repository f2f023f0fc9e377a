/*
 * Holds one ended session's timing in milliseconds, its end reason, optional failure and
 * telemetry, and whether cleanup failed.
 */
package ru.minolia.app.core

public data class VpnSessionEndRecord(
    public val startedAtUnixMillis: Long,
    public val endedAtUnixMillis: Long,
    public val durationMillis: Long,
    public val reason: VpnSessionEndReason,
    public val originalFailure: VpnFailure?,
    public val cleanupFailed: Boolean,
    public val telemetry: VpnSessionTelemetrySummary?,
)
