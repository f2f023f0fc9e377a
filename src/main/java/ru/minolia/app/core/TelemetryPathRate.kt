/*
 * Holds a path's uplink and downlink rates as two Long values.
 */
package ru.minolia.app.core

data class TelemetryPathRate(
    val uplinkBytesPerSecond: Long,
    val downlinkBytesPerSecond: Long
)
