/*
 * Lists the three transport values a path can report in telemetry.
 */
package ru.minolia.app.core

enum class TelemetryPathTransport {
    TLS_TCP,
    QUIC,
    REALITY
}
