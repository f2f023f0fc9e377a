/*
 * Wraps the owner endpoints as blocking HTTPS calls that send and receive JSON. Every public
 * method goes through request, which joins key.baseUrl with the path, adds the bearer token, and
 * writes the body if there is one. It reads the reply up to a size cap and returns it as a
 * JSONObject. Non-2xx replies and any other failure are turned into OwnerApiException, so callers
 * only need to handle that type. The overview and rules calls pass the reply to parseOverview or
 * parseRules.
 */
package ru.minolia.app.core

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONArray
import org.json.JSONObject

/** Client of the owner API, authenticated with the owner key's bearer token. */
internal class OwnerApiClient(private val key: OwnerKey) {
    fun overview(): OwnerOverview = parseOverview(request("GET", "/api/v1/owner/overview", null))

    fun issue(name: String, lan: Boolean): IssuedDeviceKey {
        val json = request(
            "POST", "/api/v1/owner/devices",
            JSONObject().put("name", name).put("lan", lan),
        )
        // The connection key is read from the reply's "package" field, not from a field named
        // after it.
        return IssuedDeviceKey(
            name = json.getString("name"),
            connectionKey = json.getString("package"),
        )
    }

    fun revoke(id: String) {
        request("POST", "/api/v1/owner/devices/revoke", JSONObject().put("id", id))
    }

    fun reconnect(id: String) {
        request("POST", "/api/v1/owner/devices/reconnect", JSONObject().put("id", id))
    }

    /**
     * Approve a TV login code, optionally sending a display name;
     * returns the device name reported by the server.
     */
    fun approveTv(code: String, name: String?): String {
        val body = JSONObject().put("code", code)
        // A null or blank name leaves the field out entirely; any other name is sent trimmed.
        if (!name.isNullOrBlank()) body.put("name", name.trim())
        val json = request("POST", "/api/v1/owner/tv/approve", body)
        // If the reply has no "name", this falls back to the same text as the TV device-kind
        // prefix.
        return json.optString("name", "Телевизор")
    }

    fun rules(): OwnerRules = parseRules(request("GET", "/api/v1/owner/rules", null))

    /**
     * Sends the complete rule set, with each list as a JSON array, and returns the rules parsed
     * from the server's reply.
     */
    fun saveRules(update: OwnerRulesUpdate): OwnerRules = parseRules(
        request(
            "POST", "/api/v1/owner/rules",
            JSONObject()
                .put("direct", JSONArray(update.direct))
                .put("ad_block", update.adBlock)
                .put("sources", JSONArray(update.sources))
                .put("blocked", JSONArray(update.blocked))
                .put("allowed", JSONArray(update.allowed))
                .put("disabled_transports", JSONArray(update.disabledTransports)),
        ),
    )

    fun refreshRuleLists() {
        // An empty object still makes this a JSON-bodied POST.
        request("POST", "/api/v1/owner/rules/refresh", JSONObject())
    }

    private fun request(method: String, path: String, body: JSONObject?): JSONObject {
        // A bad URL or a non-HTTPS base URL fails here, either in URL or in the cast, and is
        // reported as NETWORK.
        val connection = try {
            (URL(key.baseUrl + path).openConnection() as HttpsURLConnection)
        } catch (e: Exception) {
            throw OwnerApiException(OwnerApiError.NETWORK)
        }
        try {
            connection.requestMethod = method
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            // Redirects are not followed, so a 3xx reply falls into the error branch and becomes
            // SERVER.
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.setRequestProperty("Authorization", "Bearer ${key.bearer}")
            connection.setRequestProperty("Accept", "application/json")
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            val code = connection.responseCode
            // errorStream can be null, which leaves the text empty.
            val text = (if (code in 200..299) connection.inputStream else connection.errorStream)
                ?.use { it.bounded() } ?: ""
            if (code !in 200..299) {
                val error = runCatching { JSONObject(text) }.getOrNull()
                val apiError = error?.optString("error") ?: ""
                // Status 401 and 429 win over the body's "error" field. For example, 400 with
                // {"error":"invalid_name"} gives INVALID_NAME, and a 500 with an unparseable body
                // gives SERVER.
                val reason = when {
                    code == 401 -> OwnerApiError.UNAUTHORIZED
                    code == 429 -> OwnerApiError.RATE_LIMITED
                    apiError == "invalid_name" -> OwnerApiError.INVALID_NAME
                    apiError == "lan_not_configured" -> OwnerApiError.LAN_UNAVAILABLE
                    apiError == "too_many_devices" -> OwnerApiError.TOO_MANY_DEVICES
                    apiError == "device_not_found" -> OwnerApiError.NOT_FOUND
                    apiError == "invalid_rules" -> OwnerApiError.INVALID_RULES
                    apiError == "tv_code_not_found" -> OwnerApiError.TV_CODE_NOT_FOUND
                    else -> OwnerApiError.SERVER
                }
                // A blank message counts as none, and a kept message is cut to 300 characters.
                val message = error?.optString("message")?.takeIf { it.isNotBlank() }
                throw OwnerApiException(reason, message?.take(300))
            }
            // A 2xx body that is empty or not a JSON object throws here and ends up as NETWORK.
            return JSONObject(text)
        } catch (e: OwnerApiException) {
            throw e
        } catch (e: Exception) {
            throw OwnerApiException(OwnerApiError.NETWORK)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Reads in 8 KB chunks and checks the size after each write. It therefore throws SERVER as
     * soon as the total passes the cap, having buffered at most one chunk beyond it.
     */
    private fun InputStream.bounded(): String {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(8192)
        while (true) {
            val read = read(buffer)
            if (read < 0) break
            output.write(buffer, 0, read)
            if (output.size() > MAX_RESPONSE_BYTES) {
                throw OwnerApiException(OwnerApiError.SERVER)
            }
        }
        return output.toString(Charsets.UTF_8.name())
    }

    private companion object {
        /**
         * 524,288 bytes, counted in the undecoded body.
         */
        const val MAX_RESPONSE_BYTES = 512 * 1024
        /**
         * Applied separately to connecting and to each read.
         */
        const val TIMEOUT_MS = 12_000
    }
}
