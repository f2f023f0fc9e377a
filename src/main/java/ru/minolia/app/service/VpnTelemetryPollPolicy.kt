/*
 * Picks the telemetry poll period: 1 s only when a UI is subscribed and the screen is interactive,
 * otherwise 15 s.
 */
package ru.minolia.app.service

object VpnTelemetryPollPolicy {
    const val FOREGROUND_INTERVAL_MILLIS = 1_000L
    const val BACKGROUND_INTERVAL_MILLIS = 15_000L

    fun intervalMillis(
        hasUiSubscribers: Boolean,
        screenInteractive: Boolean,
    ): Long = if (hasUiSubscribers && screenInteractive) {
        FOREGROUND_INTERVAL_MILLIS
    } else {
        BACKGROUND_INTERVAL_MILLIS
    }
}
