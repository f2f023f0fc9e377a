package ru.minolia.app.update

/**
 * Fields of an update manifest: the target version, the APK location, its
 * expected size and SHA-256, and the expected signer digest.
 */
data class OtaManifest(
    val versionCode: Long,
    val versionName: String,
    val apkPath: String,
    val apkSize: Long,
    val apkSha256: String,
    val apkSignerSha256: String,
)
