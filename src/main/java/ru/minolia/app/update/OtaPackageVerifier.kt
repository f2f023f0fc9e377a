/*
 * Checks a downloaded APK against its manifest and the running app, returning the first failing
 * check as an OtaPackageError or null when all pass. verify moves from file size and a streamed
 * SHA-256, through PackageManager's parsed archive (package, version, min SDK) and the ABI check,
 * to signers: the candidate's and the installed app's single-signer digests must both equal the
 * manifest value.
 */
package ru.minolia.app.update

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.security.MessageDigest

/** Verifies an update APK against its manifest and the installed application. */
internal object OtaPackageVerifier {
    /**
     * Compared for equality, so an APK declaring minSdkVersion 30 is rejected just like one
     * declaring 28.
     */
    private const val EXPECTED_MIN_SDK = 29L
    /**
     * Hashing reads fixed 64 KiB chunks, so memory use does not grow with APK size.
     */
    private const val HASH_BUFFER_BYTES = 64 * 1024

    /** Returns the SHA-256 of the running application's single current signer, or null. */
    fun installedSignerSha256(context: Context): String? {
        val info = try {
            context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
        } catch (_: PackageManager.NameNotFoundException) {
            return null
        }
        return oneCurrentSignerDigest(info)
    }

    /** Checks size, hash, package identity, version, min SDK, ABI entries and signer; null means it passed. */
    fun verify(context: Context, candidate: File, manifest: OtaManifest): OtaPackageError? {
        if (!candidate.isFile) return OtaPackageError.FILE_MISSING
        // Size is checked before hashing, so a wrong-length file is rejected without reading it.
        if (candidate.length() != manifest.apkSize) return OtaPackageError.FILE_SIZE
        if (!fileHashMatches(candidate, manifest.apkSha256)) return OtaPackageError.FILE_HASH

        val archive = context.packageManager.getPackageArchiveInfo(
            candidate.absolutePath,
            PackageManager.GET_SIGNING_CERTIFICATES,
        ) ?: return OtaPackageError.INVALID_APK
        if (archive.packageName != context.packageName) return OtaPackageError.WRONG_PACKAGE
        if (archive.longVersionCode != manifest.versionCode ||
            archive.versionName != manifest.versionName
        ) {
            return OtaPackageError.WRONG_VERSION
        }
        // A null applicationInfo makes the left side null, which never equals 29, so this reports
        // WRONG_SDK.
        if (archive.applicationInfo?.minSdkVersion?.toLong() != EXPECTED_MIN_SDK) {
            return OtaPackageError.WRONG_SDK
        }
        if (!OtaApkStructureVerifier.containsOnlyExpectedArm64Libraries(candidate)) {
            return OtaPackageError.WRONG_ABI
        }

        // On SDK 36+ the platform verifies the signature, scheme 2 or later, and any exception
        // becomes SIGNATURE_VERIFICATION; older releases read signers from the archive info.
        val candidateSigner = if (Build.VERSION.SDK_INT >= 36) {
            try {
                val verified =
                    PackageManager.getVerifiedSigningInfo(
                        candidate.absolutePath,
                        // minimum APK signature scheme version
                        2,
                    )
                oneCurrentSignerDigest(verified.apkContentsSigners)
            } catch (_: Exception) {
                return OtaPackageError.SIGNATURE_VERIFICATION
            }
        } else {
            oneCurrentSignerDigest(archive)
        } ?: return OtaPackageError.WRONG_SIGNER
        val installedSigner = installedSignerSha256(context) ?: return OtaPackageError.WRONG_SIGNER
        // Plain string equality, so the manifest digest must be lowercase hex like sha256Hex
        // output, whereas hexToBytes accepts the file hash in either case.
        if (candidateSigner != manifest.apkSignerSha256 ||
            installedSigner != manifest.apkSignerSha256
        ) {
            return OtaPackageError.WRONG_SIGNER
        }
        return null
    }

    private fun oneCurrentSignerDigest(info: PackageInfo): String? {
        val signing = info.signingInfo ?: return null
        if (signing.hasMultipleSigners()) return null
        return oneCurrentSignerDigest(signing.apkContentsSigners)
    }

    /**
     * Zero or several signatures give null, which verify reports as WRONG_SIGNER.
     */
    private fun oneCurrentSignerDigest(signatures: Array<Signature>?): String? =
        signatures
            ?.takeIf { it.size == 1 }
            ?.let { sha256Hex(it[0].toByteArray()) }

    /**
     * Read errors return false, so verify reports them as FILE_HASH.
     */
    private fun fileHashMatches(file: File, expectedHex: String): Boolean =
        try {
            val digest = MessageDigest.getInstance("SHA-256")
            FileInputStream(file).use { input ->
                val buffer = ByteArray(HASH_BUFFER_BYTES)
                while (true) {
                    val count = input.read(buffer)
                    if (count == -1) break
                    digest.update(buffer, 0, count)
                }
                buffer.fill(0)
            }
            val actual = digest.digest()
            val expected = hexToBytes(expectedHex)
            // A malformed expected string makes hexToBytes return null, so the check fails instead
            // of throwing.
            val result = expected != null && MessageDigest.isEqual(actual, expected)
            actual.fill(0)
            expected?.fill(0)
            result
        } catch (_: IOException) {
            false
        }

    private fun sha256Hex(bytes: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        // Zeroes the caller's array, here the certificate bytes from toByteArray.
        bytes.fill(0)
        try {
            return buildString(digest.size * 2) {
                // Masking with 0xff keeps negative bytes two digits, e.g. byte -1 prints ff.
                digest.forEach { append("%02x".format(it.toInt() and 0xff)) }
            }
        } finally {
            digest.fill(0)
        }
    }

    private fun hexToBytes(value: String): ByteArray? {
        // 64 hex characters encode the 32-byte SHA-256; any other length is rejected.
        if (value.length != 64) return null
        val result = ByteArray(32)
        repeat(result.size) { i ->
            val high = value[i * 2].digitToIntOrNull(16) ?: return null
            val low = value[i * 2 + 1].digitToIntOrNull(16) ?: return null
            // Example: characters a and b give 10 shl 4 or 11 = 171, stored as byte -85.
            result[i] = ((high shl 4) or low).toByte()
        }
        return result
    }
}
