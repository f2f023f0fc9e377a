/*
 * Lists the values TelemetryNativeTransport.tcpMode can take, including UNAVAILABLE.
 */
package ru.minolia.app.core

enum class TelemetryNativeTcpMode {
    UNAVAILABLE,
    LEGACY_FRAMED,
    QUIC_NATIVE_STREAMS
}
