/*
 * Carries an authenticated session's id, connect time, reconnect count, paths and logical
 * sessions.
 */
package ru.minolia.app.core

data class TelemetryAuthenticatedSession(
    val sessionId: String,
    val connectedAtUnixMillis: Long,
    val reconnectCount: Long,
    val physicalPaths: List<TelemetryPhysicalPath>,
    val logicalSessions: List<TelemetryLogicalSession>
)
