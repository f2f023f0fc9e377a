/*
 * Transport kinds, ranked by selection in declaration order, Ethernet first.
 */
package ru.minolia.app.core

enum class UnderlyingNetworkTransport {
    ETHERNET,
    WIFI,
    CELLULAR,
    OTHER,
}
