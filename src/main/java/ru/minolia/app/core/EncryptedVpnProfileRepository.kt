/*
 * Keeps one VPN launch profile on disk encrypted with AES-GCM under an Android Keystore key, in an
 * AtomicFile in the app's no-backup directory. save encodes the config with VpnProfileCodec, seals
 * it into an envelope of header, nonce length, nonce and ciphertext with tag, and writes it
 * atomically. load reads a size-bounded envelope, checks its layout, then decrypts and decodes it.
 * If encryption fails because the key is unusable, the alias is deleted and a new key is generated
 * once. forget removes both file and key and complains only if it cannot confirm the result.
 * Public methods lock the instance, and byte arrays holding plaintext or envelope data are zeroed
 * once used.
 */
package ru.minolia.app.core

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.security.InvalidKeyException
import java.security.KeyStore
import java.security.UnrecoverableKeyException
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

internal class EncryptedVpnProfileRepository(context: Context) {
    /**
     * noBackupFilesDir is excluded from Android auto backup, so the ciphertext is not copied off
     * the device without its Keystore key.
     */
    private val atomicFile = AtomicFile(
        File(context.noBackupFilesDir, PROFILE_FILE_NAME),
    )

    @Throws(ProfileStorageException::class)
    fun load(): VpnLaunchConfig? = synchronized(this) {
        val envelope = readBoundedEnvelope() ?: return@synchronized null
        try {
            decrypt(envelope)
        } finally {
            // Runs even when decrypt throws, so the raw envelope never outlives this call.
            envelope.fill(0)
        }
    }

    @Synchronized
    @Throws(ProfileStorageException::class)
    fun save(config: VpnLaunchConfig) {
        // A null from the codec means the config failed validation, and nothing is written.
        val plaintext = VpnProfileCodec.encode(config)
                ?: throw ProfileStorageException("Profile validation failed")
        var envelope: ByteArray? = null
        try {
            envelope = encryptWithKeyRecovery(plaintext)
            writeAtomically(envelope)
        } finally {
            // Both arrays are cleared on every path, including a failed write.
            plaintext.fill(0)
            envelope?.fill(0)
        }
    }

    @Synchronized
    @Throws(ProfileStorageException::class)
    fun forget() {
        // The file is removed first. A key-deletion failure is then kept rather than thrown, so
        // the leftover checks below still run.
        atomicFile.delete()
        var deleteFailure: Exception? = try {
            deleteKeyAlias()
            null
        } catch (failure: Exception) {
            failure
        }
        // A crash mid-write can leave AtomicFile's .new or .bak files behind, so those count as
        // leftover ciphertext too.
        val residualCiphertext = ciphertextVariantExists()
        val keyMayStillExist = try {
            openKeyStore().containsAlias(KEY_ALIAS)
        } catch (failure: Exception) {
            if (deleteFailure == null) {
                deleteFailure = failure
            }
            // If the keystore cannot be queried, the key is assumed to still exist.
            true
        }
        // Throws only when ciphertext survives and the key's removal is unconfirmed. For example,
        // a leftover .bak with the alias gone and no failure recorded returns normally.
        if (residualCiphertext && (keyMayStillExist || deleteFailure != null)) {
            throw ProfileStorageException("Encrypted profile cleanup could not be verified", deleteFailure)
        }
    }

    private fun encryptWithKeyRecovery(plaintext: ByteArray): ByteArray = try {
        encryptToEnvelope(plaintext)
    } catch (failure: ProfileStorageException) {
        // Validation errors pass through unchanged, so a bad nonce or length never triggers key
        // deletion.
        throw failure
    } catch (failure: Exception) {
        // Only InvalidKeyException or UnrecoverableKeyException anywhere in the cause chain
        // justifies dropping the key. There is a single retry, with a freshly generated key.
        if (!isUnusableKey(failure)) {
            throw ProfileStorageException("Could not encrypt profile", failure)
        }

        try {
            deleteKeyAlias()
            encryptToEnvelope(plaintext)
        } catch (retryFailure: ProfileStorageException) {
            throw retryFailure
        } catch (retryFailure: Exception) {
            throw ProfileStorageException("Could not encrypt profile", retryFailure)
        }
    }

    private fun encryptToEnvelope(plaintext: ByteArray): ByteArray {
        var iv: ByteArray? = null
        var ciphertext: ByteArray? = null
        try {
            val cipher = Cipher.getInstance(TRANSFORMATION)
            // No IV is supplied: the key requires randomized encryption, so the cipher generates
            // the nonce itself.
            cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey())
            cipher.updateAAD(AAD)
            iv = cipher.iv
            // The envelope stores the nonce length in one byte, and decrypt accepts only 12 to 16
            // bytes.
            if (iv.size < MIN_NONCE_LENGTH || iv.size > MAX_NONCE_LENGTH) {
                throw ProfileStorageException("Unexpected encryption nonce")
            }
            ciphertext = cipher.doFinal(plaintext)
            // GCM output is the plaintext plus a 16-byte tag, so this cap allows plaintext of up
            // to 2048 bytes.
            if (ciphertext.size < GCM_TAG_LENGTH_BYTES ||
                ciphertext.size > MAX_CIPHERTEXT_LENGTH
            ) {
                throw ProfileStorageException("Unexpected encrypted profile length")
            }

            // Envelope layout: header, nonce length byte, nonce, ciphertext with GCM tag.
            return ByteBuffer.allocate(HEADER.size + 1 + iv.size + ciphertext.size)
                .put(HEADER)
                .put(iv.size.toByte())
                .put(iv)
                .put(ciphertext)
                .array()
        } finally {
            // These are only temporary copies; the returned envelope belongs to the caller, which
            // zeroes it.
            iv?.fill(0)
            ciphertext?.fill(0)
        }
    }

    @Throws(ProfileStorageException::class)
    private fun decrypt(envelope: ByteArray): VpnLaunchConfig {
        // The smallest possible envelope is 5 + 1 + 12 + 16 = 34 bytes.
        if (envelope.size < HEADER.size + 1 + MIN_NONCE_LENGTH + GCM_TAG_LENGTH_BYTES) {
            throw ProfileStorageException("Encrypted profile is truncated")
        }

        val buffer = ByteBuffer.wrap(envelope)
        val header = ByteArray(HEADER.size)
        buffer.get(header)
        val headerValid = header.contentEquals(HEADER)
        header.fill(0)
        if (!headerValid) {
            throw ProfileStorageException("Encrypted profile header is invalid")
        }

        // The mask reads the length byte as unsigned, so values of 0x80 and above become large
        // positives and fail the range check.
        val nonceLength = buffer.get().toInt() and 0xff
        // The remaining bytes must hold the nonce plus at least a full tag before any array is
        // sized from this length.
        if (nonceLength < MIN_NONCE_LENGTH || nonceLength > MAX_NONCE_LENGTH ||
            buffer.remaining() < nonceLength + GCM_TAG_LENGTH_BYTES
        ) {
            throw ProfileStorageException("Encrypted profile nonce is invalid")
        }
        val nonce = ByteArray(nonceLength)
        buffer.get(nonce)

        // Everything after the nonce is ciphertext with its trailing tag.
        val ciphertextLength = buffer.remaining()
        if (ciphertextLength < GCM_TAG_LENGTH_BYTES ||
            ciphertextLength > MAX_CIPHERTEXT_LENGTH
        ) {
            nonce.fill(0)
            throw ProfileStorageException("Encrypted profile payload is invalid")
        }
        val ciphertext = ByteArray(ciphertextLength)
        buffer.get(ciphertext)

        var plaintext: ByteArray? = null
        try {
            val key = getExistingKey()
                ?: throw ProfileStorageException("Profile encryption key is unavailable")
            val cipher = Cipher.getInstance(TRANSFORMATION)
            // The tag length and AAD must match encryptToEnvelope, otherwise doFinal fails
            // authentication.
            cipher.init(
                Cipher.DECRYPT_MODE,
                key,
                GCMParameterSpec(GCM_TAG_LENGTH_BITS, nonce),
            )
            cipher.updateAAD(AAD)
            plaintext = cipher.doFinal(ciphertext)
            return VpnProfileCodec.decode(plaintext)
                ?: throw ProfileStorageException("Decrypted profile is invalid")
        } catch (failure: ProfileStorageException) {
            throw failure
        } catch (failure: Exception) {
            throw ProfileStorageException("Could not decrypt profile", failure)
        } finally {
            nonce.fill(0)
            ciphertext.fill(0)
            plaintext?.fill(0)
        }
    }

    @Throws(ProfileStorageException::class)
    private fun readBoundedEnvelope(): ByteArray? {
        // The extra byte lets an oversized file be detected without reading all of it.
        val buffer = ByteArray(MAX_ENVELOPE_LENGTH + 1)
        try {
            val input = try {
                atomicFile.openRead()
            } catch (_: FileNotFoundException) {
                return null
            } catch (failure: Exception) {
                throw ProfileStorageException("Could not read encrypted profile", failure)
            }

            val count = try {
                input.use { stream ->
                    var total = 0
                    while (total < buffer.size) {
                        val read = stream.read(buffer, total, buffer.size - total)
                        if (read < 0) break
                        // A read of zero bytes for a non-empty request would spin forever, so it
                        // is treated as an error.
                        if (read == 0) {
                            throw ProfileStorageException("Encrypted profile read stalled")
                        }
                        total += read
                    }
                    // Example: a 4097-byte file fills the buffer and is rejected. A 4096-byte file
                    // stops at end of stream and is accepted.
                    if (total == buffer.size || stream.read() >= 0) {
                        throw ProfileStorageException("Encrypted profile is too large")
                    }
                    total
                }
            } catch (failure: ProfileStorageException) {
                // Rethrown as is, so the specific message is not wrapped by the generic handler
                // below.
                throw failure
            } catch (_: FileNotFoundException) {
                return null
            } catch (failure: Exception) {
                throw ProfileStorageException("Could not read encrypted profile", failure)
            }

            if (count == 0) {
                throw ProfileStorageException("Encrypted profile is empty")
            }
            // Only the used prefix is returned; the larger scratch buffer is zeroed in finally.
            return buffer.copyOf(count)
        } finally {
            buffer.fill(0)
        }
    }

    @Throws(ProfileStorageException::class)
    private fun writeAtomically(envelope: ByteArray) {
        var output: FileOutputStream? = null
        try {
            output = atomicFile.startWrite()
            output.write(envelope)
            // finishWrite commits the new file. On failure, failWrite discards the partial write
            // so the previous profile stays in place.
            atomicFile.finishWrite(output)
        } catch (failure: Exception) {
            output?.let(atomicFile::failWrite)
            throw ProfileStorageException("Could not store encrypted profile", failure)
        }
    }

    /**
     * Returns null only when the alias is truly absent. An alias that exists but yields no key
     * throws UnrecoverableKeyException, which isUnusableKey treats as grounds for regeneration.
     */
    private fun getExistingKey(): SecretKey? {
        val keyStore = openKeyStore()
        val existingKey = keyStore.getKey(KEY_ALIAS, null)
        if (existingKey == null) {
            if (keyStore.containsAlias(KEY_ALIAS)) {
                throw UnrecoverableKeyException("Profile key alias cannot be opened")
            }
            return null
        }
        return existingKey as? SecretKey
                ?: throw InvalidKeyException("Profile key alias has an unexpected type")
    }

    private fun getOrCreateKey(): SecretKey {
        getExistingKey()?.let { return it }

        // Creates a 256-bit AES key restricted to GCM, no padding and randomized encryption,
        // stored under KEY_ALIAS.
        return KeyGenerator
            .getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE_NAME)
            .run {
                init(
                    KeyGenParameterSpec.Builder(
                        KEY_ALIAS,
                        KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
                    )
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .setKeySize(256)
                        .setRandomizedEncryptionRequired(true)
                        .build(),
                )
                generateKey()
            }
    }

    private fun deleteKeyAlias() {
        val keyStore = openKeyStore()
        // The containsAlias guard limits deletion to an entry that is present.
        if (keyStore.containsAlias(KEY_ALIAS)) keyStore.deleteEntry(KEY_ALIAS)
    }

    private fun ciphertextVariantExists(): Boolean {
        val base = atomicFile.baseFile
        return base.exists() ||
            File(base.path + ".new").exists() ||
            File(base.path + ".bak").exists()
    }

    /**
     * Walks the whole cause chain, because keystore errors often arrive wrapped.
     */
    private fun isUnusableKey(error: Throwable?): Boolean {
        var cause: Throwable? = error
        while (cause != null) {
            if (cause is InvalidKeyException || cause is UnrecoverableKeyException) return true
            cause = cause.cause
        }
        return false
    }

    /**
     * An AndroidKeyStore instance must be loaded, here with null parameters, before it can be
     * queried.
     */
    private fun openKeyStore(): KeyStore =
        KeyStore.getInstance(KEYSTORE_NAME).apply { load(null) }

    private companion object {
        private const val PROFILE_FILE_NAME = "lim-vpn-profile-v1.bin"
        private const val KEY_ALIAS = "ru.minolia.app.vpn-profile-key-v1"
        private const val KEYSTORE_NAME = "AndroidKeyStore"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        /**
         * The header is compared byte for byte on read, so changing it or AAD makes existing
         * profiles unreadable.
         */
        private val HEADER = byteArrayOf(0x4c, 0x49, 0x4d, 0x45, 0x01)
        private val AAD = "ru.minolia.app.vpn-profile.v1".toByteArray(Charsets.US_ASCII)
        private const val GCM_TAG_LENGTH_BITS = 128
        private const val GCM_TAG_LENGTH_BYTES = GCM_TAG_LENGTH_BITS / 8
        private const val MIN_NONCE_LENGTH = 12
        private const val MAX_NONCE_LENGTH = 16
        private const val MAX_CIPHERTEXT_LENGTH = 2064
        /**
         * This is above the largest envelope that can be written, 5 + 1 + 16 + 2064 = 2086 bytes.
         */
        private const val MAX_ENVELOPE_LENGTH = 4096
    }
}
