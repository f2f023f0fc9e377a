/*
 * Groups the server address and reachability, telemetry status, LAN availability, devices and an
 * optional protocol report.
 */
package ru.minolia.app.core

data class OwnerOverview(
    val serverAddress: String,
    val serverResponds: Boolean,
    val telemetryStatus: String?,
    val lanAvailable: Boolean,
    val devices: List<OwnerDevice>,
    val protocols: ProtocolReport?
)
