/*
 * Groups immutable settings describing the installed app, its version, device limits, update
 * origin and keys.
 */
package ru.minolia.app.update

import java.net.URI

data class OtaPolicy(
    val channel: String,
    val packageName: String,
    val currentVersionCode: Long,
    val minSdk: Long,
    val abi: String,
    val origin: URI,
    val publicKeySpkiBase64: String,
    val installedSignerSha256: String,
)
