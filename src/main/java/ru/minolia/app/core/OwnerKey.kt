/*
 * Holds a server base URL and owner credentials; toString leaves out the secret.
 */
package ru.minolia.app.core

internal data class OwnerKey(val baseUrl: String, val id: String, val secret: String) {
    val bearer: String get() = "$id.$secret"
    override fun toString(): String = "OwnerKey(baseUrl=$baseUrl, id=$id)"
}
