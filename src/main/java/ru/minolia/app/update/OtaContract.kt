/*
 * Parses and authenticates an over-the-air update manifest, then checks it against the device's
 * OtaPolicy. parseAndVerify takes a JSON envelope holding a base64url payload and an ECDSA
 * signature. It verifies the signature over a fixed domain prefix plus the payload bytes, and only
 * then decodes and parses the payload. validatePayload then returns either an OtaManifest or the
 * first rule that failed, as an OtaManifestError. resolveApkUri turns the manifest's APK path into
 * an HTTPS URI on the policy origin, and validatePayload also runs it as its last check. Decoded
 * text, payload and signature buffers are overwritten with zeros once they are no longer needed.
 */
package ru.minolia.app.update

import java.net.URI
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets
import java.security.KeyFactory
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import ru.minolia.app.update.OtaManifestResult.Failure
import ru.minolia.app.update.OtaManifestResult.Success

internal object OtaContract {
    /**
     * Caps on the raw envelope bytes, the decoded payload bytes and the declared APK size: 16 KiB,
     * 8 KiB and 64 MiB.
     */
    const val MAX_ENVELOPE_BYTES = 16 * 1024
    const val MAX_PAYLOAD_BYTES = 8 * 1024
    const val MAX_APK_BYTES = 64L * 1024L * 1024L

    private const val MAX_VERSION_NAME_LENGTH = 64
    private const val ENVELOPE_SCHEMA = 1L
    private const val PAYLOAD_SCHEMA = 1L
    private val ENVELOPE_FIELDS = setOf("schema", "payload_b64", "signature_b64")
    private val PAYLOAD_FIELDS = setOf(
        "schema", "channel", "package_name", "version_code", "version_name",
        "min_sdk", "abi", "apk_path", "apk_size", "apk_sha256", "apk_signer_sha256",
    )

    // Domain-separation prefix signed ahead of the payload bytes.
    private const val SIGNATURE_DOMAIN = "MINOLIA-OTA-MANIFEST-V1\u0000"
    private const val EXPECTED_APK_DIRECTORY = "/android/release-dev/apk/"

    fun parseAndVerify(envelopeBytes: ByteArray, policy: OtaPolicy): OtaManifestResult {
        // An empty envelope is also reported as TOO_LARGE, the same as anything over 16 KiB.
        if (envelopeBytes.isEmpty() || envelopeBytes.size > MAX_ENVELOPE_BYTES) {
            return Failure(OtaManifestError.TOO_LARGE)
        }
        val envelopeText = decodeUtf8(envelopeBytes)
            ?: return Failure(OtaManifestError.INVALID_UTF8)
        val envelope = try {
            StrictFlatJsonParser(envelopeText, ENVELOPE_FIELDS).parse()
        } catch (failure: StrictJsonException) {
            // The decoded envelope text is zeroed on both the failure and the success path of the
            // parse.
            envelopeText.fill('\u0000')
            return Failure(failure.error)
        }
        envelopeText.fill('\u0000')
        // Set equality demands exactly the three envelope keys, so a missing or an extra key fails
        // here.
        if (envelope.keys != ENVELOPE_FIELDS) {
            return Failure(OtaManifestError.MISSING_FIELD)
        }
        if (envelope.unsigned("schema") != ENVELOPE_SCHEMA) {
            return Failure(OtaManifestError.UNSUPPORTED_SCHEMA)
        }
        val payloadBase64 = envelope.text("payload_b64")
            ?: return Failure(OtaManifestError.INVALID_JSON)
        val signatureBase64 = envelope.text("signature_b64")
            ?: return Failure(OtaManifestError.INVALID_JSON)
        val payloadBytes = decodeCanonicalBase64Url(payloadBase64, MAX_PAYLOAD_BYTES)
            ?: return Failure(OtaManifestError.INVALID_ENCODING)
        // The decoded signature is capped at 128 bytes.
        val signatureBytes = decodeCanonicalBase64Url(signatureBase64, 128)
            ?: return Failure(OtaManifestError.INVALID_ENCODING)
        // The signature is checked before the payload is decoded as text or parsed, so the payload
        // parser only ever sees authenticated bytes.
        val signatureVerification = verifySignature(payloadBytes, signatureBytes, policy.publicKeySpkiBase64)
        signatureBytes.fill(0)
        when (signatureVerification) {
            SignatureVerification.VALID -> Unit
            SignatureVerification.INVALID_SIGNATURE -> {
                payloadBytes.fill(0)
                return Failure(OtaManifestError.INVALID_SIGNATURE)
            }
            SignatureVerification.INVALID_KEY -> {
                payloadBytes.fill(0)
                return Failure(OtaManifestError.INVALID_TRUST_CONFIGURATION)
            }
        }

        // payloadBytes is zeroed right after decoding, whether or not decoding succeeded.
        val payloadText = decodeUtf8(payloadBytes)
        payloadBytes.fill(0)
        if (payloadText == null) {
            return Failure(OtaManifestError.INVALID_UTF8)
        }
        val payload = try {
            StrictFlatJsonParser(payloadText, PAYLOAD_FIELDS).parse()
        } catch (failure: StrictJsonException) {
            payloadText.fill('\u0000')
            return Failure(failure.error)
        }
        payloadText.fill('\u0000')
        if (payload.keys != PAYLOAD_FIELDS) {
            return Failure(OtaManifestError.MISSING_FIELD)
        }
        return validatePayload(payload, policy)
    }

    /**
     * Resolves apkPath against the policy origin and returns null unless the result uses https,
     * keeps the same host and effective port, and has no user info, query or fragment. Its raw
     * path must also equal apkPath, so an absolute URL to another host or a path that resolution
     * rewrites fails a comparison. A malformed path makes resolve throw IllegalArgumentException,
     * which also yields null.
     */
    fun resolveApkUri(manifest: OtaManifest, policy: OtaPolicy): URI? = try {
        val apkUri = policy.origin.resolve(manifest.apkPath)
        if (apkUri.scheme != "https" ||
            apkUri.host != policy.origin.host ||
            apkUri.effectivePort() != policy.origin.effectivePort() ||
            apkUri.rawUserInfo != null ||
            apkUri.rawQuery != null ||
            apkUri.rawFragment != null ||
            apkUri.rawPath != manifest.apkPath
        ) {
            null
        } else {
            apkUri
        }
    } catch (_: IllegalArgumentException) {
        null
    }

    /**
     * Checks run in a fixed order and the first failure wins, so the returned error names only the
     * earliest broken rule.
     */
    private fun validatePayload(payload: Map<String, JsonAtom>, policy: OtaPolicy): OtaManifestResult {
        if (payload.unsigned("schema") != PAYLOAD_SCHEMA) {
            return Failure(OtaManifestError.UNSUPPORTED_SCHEMA)
        }
        if (payload.text("channel") != policy.channel) {
            return Failure(OtaManifestError.WRONG_CHANNEL)
        }
        if (payload.text("package_name") != policy.packageName) {
            return Failure(OtaManifestError.WRONG_PACKAGE)
        }
        val versionCode = payload.unsigned("version_code")
            ?: return Failure(OtaManifestError.INVALID_VERSION)
        // The downgrade test comes before the range test, so with currentVersionCode 10 a
        // version_code of 0 reports DOWNGRADE, not INVALID_VERSION. An equal version code passes.
        if (versionCode < policy.currentVersionCode) return Failure(OtaManifestError.DOWNGRADE)
        // Keeps the code within 1..Int.MAX_VALUE, so it fits in an Int.
        if (versionCode <= 0L || versionCode > Int.MAX_VALUE) return Failure(OtaManifestError.INVALID_VERSION)
        val versionName = payload.text("version_name")
            ?: return Failure(OtaManifestError.INVALID_VERSION)
        if (!isValidVersionName(versionName)) return Failure(OtaManifestError.INVALID_VERSION)
        // min_sdk must equal the policy value exactly, so both a lower and a higher value fail.
        if (payload.unsigned("min_sdk") != policy.minSdk) return Failure(OtaManifestError.INCOMPATIBLE_SDK)
        if (payload.text("abi") != policy.abi) return Failure(OtaManifestError.INCOMPATIBLE_ABI)
        val apkSha256 = payload.text("apk_sha256") ?: return Failure(OtaManifestError.INVALID_HASH)
        if (!isCanonicalSha256(apkSha256)) return Failure(OtaManifestError.INVALID_HASH)
        val signerSha256 = payload.text("apk_signer_sha256") ?: return Failure(OtaManifestError.INVALID_HASH)
        if (!isCanonicalSha256(signerSha256)) return Failure(OtaManifestError.INVALID_HASH)
        // The installed signer digest must itself be canonical lowercase hex, and the manifest's
        // signer must match it character for character.
        if (!isCanonicalSha256(policy.installedSignerSha256) ||
            signerSha256 != policy.installedSignerSha256
        ) {
            return Failure(OtaManifestError.WRONG_SIGNER)
        }
        val apkPath = payload.text("apk_path") ?: return Failure(OtaManifestError.INVALID_PATH)
        // The path is fixed by the APK hash: a 64-digit hash h must appear as
        // /android/release-dev/apk/h.apk and nowhere else.
        if (apkPath != "$EXPECTED_APK_DIRECTORY$apkSha256.apk") {
            return Failure(OtaManifestError.INVALID_PATH)
        }
        val apkSize = payload.unsigned("apk_size") ?: return Failure(OtaManifestError.INVALID_SIZE)
        // apk_size must lie between 1 byte and 64 MiB inclusive, so 0 fails.
        if (apkSize !in 1..MAX_APK_BYTES) return Failure(OtaManifestError.INVALID_SIZE)

        val manifest = OtaManifest(
            versionCode = versionCode,
            versionName = versionName,
            apkPath = apkPath,
            apkSize = apkSize,
            apkSha256 = apkSha256,
            apkSignerSha256 = signerSha256,
        )
        // A manifest is returned only when its path also resolves to an acceptable URI under
        // resolveApkUri's origin rules.
        if (resolveApkUri(manifest, policy) == null) return Failure(OtaManifestError.INVALID_PATH)
        return Success(manifest)
    }

    /**
     * Accepts 1 to 64 characters that start with an ASCII letter or digit and otherwise use only
     * ASCII letters, digits, '.', '-', '_' or '+'. For example, "1.2.0-rc1" passes, while ".1" and
     * "1 2" fail.
     */
    private fun isValidVersionName(value: String): Boolean {
        if (value.length !in 1..MAX_VERSION_NAME_LENGTH || !value.first().isAsciiLetterOrDigit()) return false
        return value.all { character ->
            character.isAsciiLetterOrDigit() || character == '.' || character == '-' ||
                character == '_' || character == '+'
        }
    }

    /**
     * Requires exactly 64 lowercase hex digits and rejects uppercase, so digests can be compared
     * by plain string equality.
     */
    private fun isCanonicalSha256(value: String): Boolean =
        value.length == 64 && value.all { character -> character in '0'..'9' || character in 'a'..'f' }

    /**
     * REPORT makes malformed or unmappable input throw instead of being replaced, and the throw
     * becomes null. The result is a CharArray so callers can zero it.
     */
    private fun decodeUtf8(bytes: ByteArray): CharArray? = try {
        val decoded = StandardCharsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes))
        CharArray(decoded.remaining()).also(decoded::get)
    } catch (_: Exception) {
        null
    }

    // Accepts only unpadded base64url that re-encodes to exactly the same text.
    private fun decodeCanonicalBase64Url(value: String, maxDecodedBytes: Int): ByteArray? {
        // Unpadded base64 never has a length of 1 mod 4, so such input is rejected before
        // decoding.
        if (value.isEmpty() || value.length % 4 == 1) return null
        if (!value.all { it.isBase64UrlCharacter() }) return null
        // Restores the padding the decoder expects: a 22-character value gets two '=' signs, a
        // 24-character value gets none.
        val padded = value + "=".repeat((4 - value.length % 4) % 4)
        val decoded = try {
            Base64.getUrlDecoder().decode(padded)
        } catch (_: IllegalArgumentException) {
            return null
        }
        // Re-encoding refuses any text that decodes but does not spell its bytes in the one
        // canonical way. For example, "QR" carries nonzero trailing bits and, if decoded, gives
        // the same byte 0x41 as "QQ" but re-encodes as "QQ".
        if (decoded.size > maxDecodedBytes ||
            Base64.getUrlEncoder().withoutPadding().encodeToString(decoded) != value
        ) {
            decoded.fill(0)
            return null
        }
        return decoded
    }

    private fun verifySignature(
        payloadBytes: ByteArray,
        signatureBytes: ByteArray,
        publicKeySpkiBase64: String,
    ): SignatureVerification {
        val keyBytes = try {
            // The key uses the standard base64 alphabet, unlike the url-safe manifest fields.
            // Malformed key text maps to INVALID_KEY.
            Base64.getDecoder().decode(publicKeySpkiBase64)
        } catch (_: IllegalArgumentException) {
            return SignatureVerification.INVALID_KEY
        }
        if (keyBytes.isEmpty() || keyBytes.size > 256) {
            keyBytes.fill(0)
            return SignatureVerification.INVALID_KEY
        }
        val publicKey = try {
            val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(keyBytes)) as? ECPublicKey
                ?: return SignatureVerification.INVALID_KEY
            // Only EC keys over a 256-bit field are accepted; other key sizes are reported as
            // INVALID_KEY.
            if (key.params.curve.field.fieldSize != 256) return SignatureVerification.INVALID_KEY
            key
        } catch (_: Exception) {
            return SignatureVerification.INVALID_KEY
        } finally {
            // finally zeroes the key bytes on every exit from this block, including the early
            // returns.
            keyBytes.fill(0)
        }
        return try {
            val verifier = Signature.getInstance("SHA256withECDSA")
            verifier.initVerify(publicKey)
            // The signed message is the domain prefix bytes followed by the payload bytes, so a
            // signature made over the bare payload does not verify.
            verifier.update(SIGNATURE_DOMAIN.toByteArray(StandardCharsets.UTF_8))
            verifier.update(payloadBytes)
            if (verifier.verify(signatureBytes)) {
                SignatureVerification.VALID
            } else {
                SignatureVerification.INVALID_SIGNATURE
            }
        } catch (_: Exception) {
            SignatureVerification.INVALID_SIGNATURE
        }
    }

    private fun URI.effectivePort(): Int = if (port == -1) 443 else port

    private fun Char.isAsciiLetterOrDigit(): Boolean =
        this in 'A'..'Z' || this in 'a'..'z' || this in '0'..'9'

    private fun Char.isBase64UrlCharacter(): Boolean =
        this in 'A'..'Z' || this in 'a'..'z' || this in '0'..'9' || this == '-' || this == '_'

    private enum class SignatureVerification {
        VALID,
        INVALID_SIGNATURE,
        INVALID_KEY,
    }
}

/**
 * Yields null when the field is missing or holds another JsonAtom kind, so callers see a type
 * mismatch the same way as absence.
 */
private fun Map<String, JsonAtom>.text(name: String): String? = (this[name] as? JsonAtom.Text)?.value

private fun Map<String, JsonAtom>.unsigned(name: String): Long? =
    (this[name] as? JsonAtom.Unsigned)?.value
