/*
 * Turns the TV linking start reply into a TvLinkStart and each poll reply into a TvLinkPoll,
 * checking the fields it reads. A missing field, badly shaped value or unknown status throws
 * rather than returning a partial result.
 */
package ru.minolia.app.core

import java.net.URL

import org.json.JSONObject

object TvLinkProtocol {
    private const val MAX_URL = 200

    fun parseStart(text: String, origin: String): TvLinkStart {
        val json = JSONObject(text)
        val deviceCode = json.getString("device_code")
        val userCode = json.getString("user_code")
        val verificationUri = json.getString("verification_uri")
        val verificationUriComplete = json.getString("verification_uri_complete")
        // The device code must be 40 to 64 characters, each a letter, digit, '-' or '_'.
        require(deviceCode.length in 40..64 && deviceCode.all { it.isLetterOrDigit() || it == '-' || it == '_' })
        require(userCode == TvCode.normalize(userCode))
        // Both verification links must be short HTTPS links on the same host as the origin
        val host = URL(origin).host
        listOf(verificationUri, verificationUriComplete).forEach { unchecked ->
            val url = URL(unchecked)
            require(unchecked.length <= MAX_URL && url.protocol == "https" && url.host.equals(host, ignoreCase = true))
        }
        return TvLinkStart(
            deviceCode,
            userCode,
            verificationUri,
            verificationUriComplete,
            json.getLong("expires_in").coerceIn(60L, 30 * 60L),
            json.optLong("interval", 3L).coerceIn(2L, 30L),
        )
    }

    fun parsePoll(text: String): TvLinkPoll {
        val json = JSONObject(text)
        return when (json.getString("status")) {
            "pending" -> TvLinkPoll.Pending
            "slow_down" -> TvLinkPoll.SlowDown
            "denied" -> TvLinkPoll.Denied
            "expired" -> TvLinkPoll.Expired
            "approved" -> {
                val packageText = json.getString("package")
                // A package is accepted only if it starts with the connection-code prefix and
                // stays within that code's length limit.
                require(packageText.startsWith(ConnectionCodeParser.PREFIX) && packageText.length <= ConnectionCodeParser.MAX_CODE_LENGTH)
                TvLinkPoll.Approved(
                    packageText,
                    json.optString("name").take(64).ifBlank { "Телевизор" },
                )
            }
            else -> error("Unknown TV link status")
        }
    }
}
