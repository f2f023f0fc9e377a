/*
 * Connection lifecycle states reported in native telemetry.
 */
package ru.minolia.app.core

internal enum class NativeTelemetryConnectionState {
    CONNECTING,
    CONNECTED,
    STOPPING,
    STOPPED,
}
