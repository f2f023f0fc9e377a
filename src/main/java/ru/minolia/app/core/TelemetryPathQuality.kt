/*
 * Path quality snapshot in which five measurements are nullable, while the drop-event count and
 * both sample counts are non-null.
 */
package ru.minolia.app.core

data class TelemetryPathQuality(
    val smoothedRttMillis: Long?,
    val jitterMillis: Long?,
    val probeLossPermille: Long?,
    val observedGoodputBitsPerSecond: Long?,
    val queueFillPermille: Long?,
    val queueDropEvents: Long,
    val probeSamples: Long,
    val goodputSamples: Long
)
