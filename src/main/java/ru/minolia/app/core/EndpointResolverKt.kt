package ru.minolia.app.core

import android.net.NetworkCapabilities

/**
 * When several transports are present, the first match wins: ethernet, then Wi-Fi, then cellular.
 */
internal fun NetworkCapabilities.underlyingTransport(): UnderlyingNetworkTransport = when {
    hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> UnderlyingNetworkTransport.ETHERNET
    hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> UnderlyingNetworkTransport.WIFI
    hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> UnderlyingNetworkTransport.CELLULAR
    else -> UnderlyingNetworkTransport.OTHER
}
