package ru.minolia.app.core

/**
 * Equality and hashing cover every field; isCaptivePortal defaults to false when not supplied.
 */
data class UnderlyingNetworkCandidate(
  val stableId: Long,
  val isPrevious: Boolean,
  val isActive: Boolean,
  val isVpnTransport: Boolean,
  val hasNotVpnCapability: Boolean,
  val hasInternetCapability: Boolean,
  val isValidated: Boolean,
  val isNotSuspended: Boolean,
  val transport: UnderlyingNetworkTransport,
  /**
   * True if Android reports the network is behind a captive portal (login wall).
   */
  val isCaptivePortal: Boolean = false,
)
