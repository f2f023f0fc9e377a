/*
 * Steps of TV linking: requesting, showing a code with its links and expiry, saving, linked with a
 * name, or offline with a message.
 */
package ru.minolia.app.core

sealed interface TvLinkState {
    data object Requesting : TvLinkState
    data class ShowingCode(
        val userCode: String,
        val qrUrl: String,
        val manualUrl: String,
        val expiresAt: Long,
    ) : TvLinkState
    data object Saving : TvLinkState
    data class Linked(val name: String) : TvLinkState
    data class Offline(val message: String) : TvLinkState
}
