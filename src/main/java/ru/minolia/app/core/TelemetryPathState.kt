/*
 * Declaration order sets ordinal and compareTo: CONNECTING is lowest and CLOSED is highest.
 */
package ru.minolia.app.core

enum class TelemetryPathState {
    CONNECTING,
    ACTIVE,
    DEGRADED,
    CLOSED
}
