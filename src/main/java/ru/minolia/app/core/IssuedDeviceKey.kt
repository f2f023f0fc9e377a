/*
 * Immutable pairing of a device key's name with its connection key string.
 */
package ru.minolia.app.core

data class IssuedDeviceKey(
    val name: String,
    val connectionKey: String,
)
