/*
 * Keeps one owner key encrypted in a file. save encrypts the trimmed text under an AES-256-GCM
 * Keystore key and writes the IV followed by the ciphertext, load decrypts that and passes it
 * through OwnerKeyParser, and forget deletes both the file and the key. save stores the text
 * without parsing it, so an invalid key only shows up later as null from load.
 */
package ru.minolia.app.core

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile

import java.io.File
import java.io.IOException
import java.security.KeyStore

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

internal class OwnerKeyRepository(context: Context) {
    /**
     * Kept under noBackupFilesDir, which Android excludes from backups.
     */
    private val file = AtomicFile(File(context.noBackupFilesDir, FILE_NAME))

    fun load(): OwnerKey? {
        val envelope = try {
            file.readFully()
        } catch (_: IOException) {
            return null
        }
        // Envelope layout: IV followed by the GCM ciphertext with its 16-byte tag
        if (envelope.size < IV_BYTES + 16 || envelope.size > MAX_ENVELOPE) return null
        // With no Keystore entry, as after forget, the file cannot be decrypted, so it is treated
        // as absent.
        val key = keyStore().getKey(ALIAS, null) as? SecretKey ?: return null
        return try {
            val cipher = Cipher.getInstance(TRANSFORMATION)
            // The first 12 bytes are the IV, and 128 is the tag length in bits.
            cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, envelope, 0, IV_BYTES))
            val decrypted = cipher.doFinal(envelope, IV_BYTES, envelope.size - IV_BYTES)
            try {
                OwnerKeyParser.parse(decrypted.toString(Charsets.UTF_8))
            } finally {
                // Wipes the plaintext copy whether or not parsing succeeds.
                decrypted.fill(0)
            }
        } catch (_: Exception) {
            // A wrong key or an altered file fails the GCM tag check and ends here as null.
            null
        }
    }

    fun save(rawKey: String) {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // No IV is passed, so the cipher generates one, which is read back through cipher.iv to
        // prefix the stored ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey())
        val plain = rawKey.trim().toByteArray(Charsets.UTF_8)
        val encrypted = try {
            cipher.doFinal(plain)
        } finally {
            plain.fill(0)
        }
        val output = cipher.iv + encrypted
        val stream = file.startWrite()
        try {
            stream.write(output)
            file.finishWrite(stream)
        } catch (error: IOException) {
            // failWrite discards the partial write, so the previous file contents survive.
            file.failWrite(stream)
            throw error
        }
    }

    fun forget() {
        file.delete()
        // Errors while removing the key are ignored. With the file deleted, load returns null
        // either way.
        runCatching { keyStore().deleteEntry(ALIAS) }
    }

    private fun getOrCreateKey(): SecretKey {
        val store = keyStore()
        (store.getKey(ALIAS, null) as? SecretKey)?.let { return it }
        val spec = KeyGenParameterSpec.Builder(
            ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build()
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE)
        generator.init(spec)
        return generator.generateKey()
    }

    private fun keyStore(): KeyStore = KeyStore.getInstance(KEYSTORE).apply { load(null) }

    private companion object {
        const val FILE_NAME = "lim-owner-key-v1.bin"
        const val ALIAS = "ru.minolia.app.owner-key-v1"
        const val KEYSTORE = "AndroidKeyStore"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val IV_BYTES = 12
        const val MAX_ENVELOPE = 4096
    }
}
