/*
 * Checks pasted owner key text, which must be the prefix followed by URL-safe Base64 of a UTF-8
 * JSON object with v, url, id and secret, and returns an OwnerKey or null.
 */
package ru.minolia.app.core

import java.net.URL
import java.util.Base64
import java.util.Locale

import org.json.JSONObject

internal object OwnerKeyParser {
    const val PREFIX = "LIMADM1."
    private const val MAX_LENGTH = 1024
    private val ID = Regex("^adm_[A-Za-z0-9_-]{8,40}$")
    private val SECRET = Regex("^[A-Za-z0-9_-]{32,96}$")
    private val HOST = Regex("^[a-z0-9]([a-z0-9-]{0,62}[a-z0-9])?(\\.[a-z0-9]([a-z0-9-]{0,62}[a-z0-9])?)+$")

    fun parse(text: String): OwnerKey? {
        val value = text.trim()
        if (value.length > MAX_LENGTH || !value.startsWith(PREFIX)) return null
        return try {
            val bytes = Base64.getUrlDecoder().decode(value.removePrefix(PREFIX))
            val json = JSONObject(bytes.toString(Charsets.UTF_8))
            // optInt gives 0 for a missing or non-numeric v, so only version 1 passes.
            if (json.optInt("v") != 1) return null
            val address = URL(json.getString("url"))
            val host = address.host.lowercase(Locale.ROOT)
            val id = json.getString("id")
            val secret = json.getString("secret")
            if (address.protocol != "https" || !HOST.matches(host) || address.userInfo != null) return null
            // A port of -1 means the URL named no port.
            if (address.port != -1 && address.port != 443) return null
            if (!ID.matches(id) || !SECRET.matches(secret)) return null
            // Only the scheme and lowercased host are kept, so any path or query in url is
            // dropped.
            OwnerKey("https://$host", id, secret)
        } catch (_: Exception) {
            // Bad Base64, malformed JSON, missing fields and malformed URLs all end here as null.
            null
        }
    }
}
