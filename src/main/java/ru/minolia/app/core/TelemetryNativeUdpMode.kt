/*
 * Lists the values TelemetryNativeTransport.udpMode can take, including UNAVAILABLE.
 */
package ru.minolia.app.core

enum class TelemetryNativeUdpMode {
    UNAVAILABLE,
    LEGACY_FRAMED,
    QUIC_DATAGRAM
}
