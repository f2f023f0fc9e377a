/*
 * Codes carried by OtaManifestResult.Failure, covering parsing, encoding, signature, identity,
 * version, compatibility, path, size, hash and trust problems.
 */
package ru.minolia.app.update

/** Reason codes for a rejected update manifest. */
enum class OtaManifestError {
    TOO_LARGE,
    INVALID_UTF8,
    INVALID_JSON,
    UNKNOWN_FIELD,
    DUPLICATE_FIELD,
    MISSING_FIELD,
    INVALID_ENCODING,
    INVALID_SIGNATURE,
    UNSUPPORTED_SCHEMA,
    WRONG_CHANNEL,
    WRONG_PACKAGE,
    DOWNGRADE,
    INVALID_VERSION,
    INCOMPATIBLE_SDK,
    INCOMPATIBLE_ABI,
    INVALID_PATH,
    INVALID_SIZE,
    INVALID_HASH,
    WRONG_SIGNER,
    INVALID_TRUST_CONFIGURATION,
}
