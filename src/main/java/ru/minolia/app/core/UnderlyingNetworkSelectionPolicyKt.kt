@file:JvmName("UnderlyingNetworkSelectionPolicyKt")

package ru.minolia.app.core

/**
 * Inputs longer than this are rejected by select.
 */
const val MAX_UNDERLYING_NETWORK_CANDIDATES = 16

/**
 * Default delay, in milliseconds, before a change to only the secondary is committed.
 */
const val STATION_NETWORK_SETTLE_MILLIS = 3_000L
