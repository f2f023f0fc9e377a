/*
 * Device entry with identity, LAN flag, online state, platform, transports, byte counters and
 * optional timings.
 */
package ru.minolia.app.core

data class OwnerDevice(
    val id: String,
    val name: String,
    val lan: Boolean,
    val online: Boolean,
    val platform: String?,
    val connectedAtMs: Long?,
    val transports: List<String>,
    val uplinkBytes: Long,
    val downlinkBytes: Long,
    val rttMs: Long?,
)
