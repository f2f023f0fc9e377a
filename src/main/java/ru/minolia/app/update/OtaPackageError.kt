/*
 * Reasons verify rejects a candidate APK; verify returns null on success.
 */
package ru.minolia.app.update

internal enum class OtaPackageError {
    FILE_MISSING,
    FILE_SIZE,
    FILE_HASH,
    INVALID_APK,
    WRONG_PACKAGE,
    WRONG_VERSION,
    WRONG_SDK,
    WRONG_ABI,
    WRONG_SIGNER,
    SIGNATURE_VERIFICATION,
}
