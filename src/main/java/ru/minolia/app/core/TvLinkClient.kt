/*
 * Sends JSON POST requests to the TV link endpoints and hands the response text to TvLinkProtocol,
 * which turns it into a start result or a poll outcome. Both calls share one blocking helper,
 * which maps HTTP 429 to TvLinkBusyException and any other non-2xx status to
 * IllegalStateException.
 */
package ru.minolia.app.core

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

/**
 * Minimal HTTPS client for the TV device-link endpoints.
 */
class TvLinkClient(private val origin: String) {

    /** Must run off the main thread. */
    fun start(deviceName: String): TvLinkStart {
        val body = JSONObject().put("name", deviceName)
        return TvLinkProtocol.parseStart(post("/api/v1/tv/start", body), origin)
    }

    /** Must run off the main thread. */
    fun poll(deviceCode: String): TvLinkPoll {
        val body = JSONObject().put("device_code", deviceCode)
        return TvLinkProtocol.parsePoll(post("/api/v1/tv/poll", body))
    }

    @Throws(IOException::class, TvLinkBusyException::class)
    private fun post(path: String, body: JSONObject): String {
        val connection = URL(origin + path).openConnection() as HttpsURLConnection
        try {
            connection.requestMethod = "POST"
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            // Redirects are not followed, so a 3xx response falls into the non-2xx branch below.
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("Accept", "application/json")
            connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val code = connection.responseCode
            // This is checked before the 2xx range, so a busy server is reported separately from
            // other failures.
            if (code == 429) throw TvLinkBusyException()
            if (code !in 200..299) throw IllegalStateException("TV link HTTP $code")
            return connection.inputStream.use { readBounded(it) }
        } finally {
            // This runs after both a normal return and a throw.
            connection.disconnect()
        }
    }

    @Throws(IOException::class)
    private fun readBounded(input: InputStream): String {
        val buffer = ByteArrayOutputStream()
        val chunk = ByteArray(4096)
        while (true) {
            val read = input.read(chunk)
            if (read < 0) break
            buffer.write(chunk, 0, read)
            // The size is checked after each chunk, so a 16384-byte body passes and anything
            // larger fails.
            check(buffer.size() <= MAX_RESPONSE_BYTES) { "TV link response too large" }
        }
        return buffer.toString(Charsets.UTF_8.name())
    }

    private companion object {
        const val TIMEOUT_MS = 10_000
        const val MAX_RESPONSE_BYTES = 16 * 1024
    }
}
