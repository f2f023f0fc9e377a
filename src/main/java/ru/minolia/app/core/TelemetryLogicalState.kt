/*
 * Lists the lifecycle states that TelemetryLogicalSession.state can take.
 */
package ru.minolia.app.core

enum class TelemetryLogicalState {
    ACTIVE,
    RESUMING,
    CLOSED
}
