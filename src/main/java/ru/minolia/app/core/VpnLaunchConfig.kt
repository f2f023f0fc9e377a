/*
 * Holds the settings for starting a VPN, as returned by VpnConfigValidator.normalize. It is a
 * plain class, not a data class, so equality is by identity. Its toString prints the endpoint
 * through normalizedText().
 */
package ru.minolia.app.core

/**
 * Launch configuration whose toString() hides the access-key fields.
 */
class VpnLaunchConfig(
    val serverEndpoint: ServerEndpoint,
    val serverName: String,
    val tokenId: String,
    val token: String,
    val allowPrivateEgress: Boolean = false
) {
    override fun toString(): String {
        return "VpnLaunchConfig(" +
            "serverEndpoint=${serverEndpoint.normalizedText()}, " +
            "serverName=$serverName, " +
            "tokenId=[REDACTED], " +
            "token=[REDACTED], " +
            "allowPrivateEgress=$allowPrivateEgress" +
            ")"
    }
}
