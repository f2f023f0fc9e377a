/*
 * Groups the native TCP and UDP modes with a Long stream counter.
 */
package ru.minolia.app.core

data class TelemetryNativeTransport(
    val tcpMode: TelemetryNativeTcpMode,
    val udpMode: TelemetryNativeUdpMode,
    val openedNativeTcpStreams: Long
)
