/*
 * Display view of a launch config: the normalized server address, a partly masked token id and the
 * egress flag.
 */
package ru.minolia.app.core

data class VpnProfileSummary(
    val serverAddress: String,
    val maskedDeviceId: String,
    val allowPrivateEgress: Boolean,
) {
    companion object {
        fun from(config: VpnLaunchConfig): VpnProfileSummary = VpnProfileSummary(
            serverAddress = config.serverEndpoint.normalizedText(),
            maskedDeviceId = config.tokenId.maskDeviceId(),
            allowPrivateEgress = config.allowPrivateEgress,
        )

        /**
         * Examples: abcdef becomes ab••ef, abcdefghij becomes abcd••••ghij, and abcd becomes only
         * dots.
         */
        private fun String.maskDeviceId(): String = when {
            length <= 4 -> "••••"
            length <= 8 -> "${take(2)}••${takeLast(2)}"
            else -> "${take(4)}••••${takeLast(4)}"
        }
    }
}
