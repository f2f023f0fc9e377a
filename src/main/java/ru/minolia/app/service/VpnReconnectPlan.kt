/*
 * Holds a reconnect attempt number with its base delay in milliseconds.
 */
package ru.minolia.app.service

data class VpnReconnectPlan(
    val attempt: Int,
    val baseDelayMillis: Long,
)
