/*
 * Holds the checked start values; toString shows the user code but hides the device code.
 */
package ru.minolia.app.core

class TvLinkStart(
    val deviceCode: String,
    val userCode: String,
    val verificationUri: String,
    val verificationUriComplete: String,
    val expiresInSeconds: Long,
    val intervalSeconds: Long,
) {
    override fun toString(): String = "TvLinkStart(userCode=$userCode, deviceCode=[REDACTED])"
}
