/*
 * Pairs an Android Network with its capabilities, which may be null.
 */
package ru.minolia.app.core

import android.net.Network
import android.net.NetworkCapabilities

internal data class ObservedUnderlyingNetwork(
    val network: Network,
    val capabilities: NetworkCapabilities?,
)
