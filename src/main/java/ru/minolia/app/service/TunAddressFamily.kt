/*
 * IP version of a TUN prefix, which sets its allowed length range.
 */
package ru.minolia.app.service

enum class TunAddressFamily {
    IPV4,
    IPV6,
}
