/*
 * Fetches an update manifest and an APK over HTTPS, always bound to a validated, non-VPN network
 * chosen by asking ConnectivityManager for Wi-Fi first and then any transport. Both downloads go
 * through openHttps and requireSuccessfulResponse. The manifest is read into memory with a size
 * cap and a deadline. The APK is streamed into a partial file while it is hashed, checked against
 * the manifest's size and SHA-256, then renamed to the candidate file that candidateFile and
 * clearCandidate also point at. Failures surface as OtaClientException carrying an OtaClientError
 * code.
 */
package ru.minolia.app.update

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.SystemClock
import android.os.storage.StorageManager
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import javax.net.ssl.HttpsURLConnection

/**
 * requireUnmetered adds NOT_METERED to every network request and makes the callback judge networks
 * as an AUTOMATIC trigger rather than a USER_CHECK.
 */
internal class OtaClient(
    private val context: Context,
    private val requireUnmetered: Boolean = false,
) {
    /**
     * A missing ConnectivityManager yields null, and null == false is false, so both an absent
     * service and a thrown RuntimeException report the network as metered.
     */
    fun isActiveNetworkUnmetered(): Boolean = try {
        context.getSystemService(ConnectivityManager::class.java)
            ?.isActiveNetworkMetered == false
    } catch (_: RuntimeException) {
        false
    }

    /**
     * Returns the raw body bytes without parsing them; the connection is disconnected on every
     * path, success or failure.
     */
    fun fetchManifest(uri: URI): ByteArray {
        val connection = openHttps(uri)
        return try {
            connection.setRequestProperty("Accept", MANIFEST_CONTENT_TYPE)
            connection.setRequestProperty("User-Agent", "LIM-VPN-Android-OTA/1")
            connection.connect()
            requireSuccessfulResponse(connection, MANIFEST_CONTENT_TYPE)
            // Upper bound for the manifest body, in bytes.
            if (connection.contentLengthLong > OtaContract.MAX_ENVELOPE_BYTES) {
                throw OtaClientException(OtaClientError.RESPONSE_TOO_LARGE)
            }
            // A missing Content-Length reads as -1 and passes the check above, so readBounded
            // still enforces the same cap while streaming.
            connection.inputStream.use { input ->
                readBounded(
                    input.buffered(),
                    OtaContract.MAX_ENVELOPE_BYTES,
                    SystemClock.elapsedRealtime() + MANIFEST_TOTAL_TIMEOUT_MS,
                )
            }
        } catch (error: OtaClientException) {
            // Rethrown unchanged so its specific code survives; only platform exceptions are
            // translated by the clauses below.
            throw error
        } catch (_: IOException) {
            throw OtaClientException(OtaClientError.TLS_OR_NETWORK)
        } catch (_: SecurityException) {
            throw OtaClientException(OtaClientError.TLS_OR_NETWORK)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * onProgress receives cumulative byte counts; the returned file is the verified candidate, and
     * any failure leaves no partial file behind.
     */
    fun downloadApk(
        uri: URI,
        manifest: OtaManifest,
        onProgress: (Long) -> Unit,
    ): File {
        val root = File(context.noBackupFilesDir, UPDATE_DIRECTORY)
        if (!root.isDirectory && !root.mkdirs()) throw OtaClientException(OtaClientError.FILE_IO)
        // Re-checks after mkdirs succeeds, in case the path still is not a directory.
        if (!root.isDirectory) throw OtaClientException(OtaClientError.FILE_IO)
        val partial = File(root, PARTIAL_FILE_NAME)
        val candidate = File(root, CANDIDATE_FILE_NAME)
        // Leftovers from an earlier interrupted attempt are removed so the partial file always
        // starts empty.
        deleteExactFile(partial)
        val connection = openHttps(uri)
        // Stays false until the rename succeeds; the finally block uses it to decide whether to
        // delete the partial file.
        var completed = false
        return try {
            try {
                connection.setRequestProperty("Accept", APK_CONTENT_TYPE)
                connection.setRequestProperty("User-Agent", "LIM-VPN-Android-OTA/1")
                connection.connect()
                requireSuccessfulResponse(connection, APK_CONTENT_TYPE)
                val contentLength = connection.contentLengthLong
                // Upper bound for the APK body, in bytes.
                if (contentLength > OtaContract.MAX_APK_BYTES) throw OtaClientException(OtaClientError.RESPONSE_TOO_LARGE)
                // An unknown length (-1) skips this check; the read loop then enforces the
                // manifest size byte by byte.
                if (contentLength >= 0L && contentLength != manifest.apkSize) {
                    throw OtaClientException(OtaClientError.FILE_SIZE_MISMATCH)
                }
                val storage = context.getSystemService(StorageManager::class.java)
                    ?: throw OtaClientException(OtaClientError.FILE_IO)
                // For example, a 40 MiB APK needs 56 MiB allocatable, since 16 MiB of headroom
                // must remain after the download.
                val requiredFreeBytes = manifest.apkSize + MIN_FREE_SPACE_AFTER_DOWNLOAD
                if (storage.getAllocatableBytes(StorageManager.UUID_DEFAULT) < requiredFreeBytes) {
                    throw OtaClientException(OtaClientError.FILE_IO)
                }
                try {
                    // allocateBytes may clear cached data on the device to make this amount
                    // available before writing starts.
                    storage.allocateBytes(StorageManager.UUID_DEFAULT, requiredFreeBytes)
                } catch (_: IOException) {
                    throw OtaClientException(OtaClientError.FILE_IO)
                }
                val digest = MessageDigest.getInstance("SHA-256")
                var downloadedBytes = 0L
                var lastProgressBytes = 0L
                // This overall deadline is separate from the per-read timeout, so a slow but
                // steady server is still cut off after five minutes.
                val deadline = SystemClock.elapsedRealtime() + APK_TOTAL_TIMEOUT_MS
                connection.inputStream.use { rawInput ->
                    rawInput.buffered().use { input ->
                        FileOutputStream(partial, false).use { fileOutput ->
                            fileOutput.buffered().use { output ->
                                val buffer = ByteArray(DOWNLOAD_BUFFER_BYTES)
                                // The deadline is checked only between reads, so a read that
                                // blocks can overrun it by up to READ_TIMEOUT_MS.
                                while (true) {
                                    if (SystemClock.elapsedRealtime() > deadline) {
                                        throw OtaClientException(OtaClientError.DEADLINE_EXCEEDED)
                                    }
                                    val read = input.read(buffer)
                                    if (read == -1) break
                                    downloadedBytes += read.toLong()
                                    // The check runs before digesting or writing, so no byte
                                    // beyond the expected size ever reaches the file.
                                    if (downloadedBytes > manifest.apkSize ||
                                        downloadedBytes > OtaContract.MAX_APK_BYTES
                                    ) {
                                        throw OtaClientException(OtaClientError.RESPONSE_TOO_LARGE)
                                    }
                                    digest.update(buffer, 0, read)
                                    output.write(buffer, 0, read)
                                    // With full 64 KiB reads, progress fires every fourth read
                                    // (256 KiB); shorter reads just take more iterations.
                                    if (downloadedBytes - lastProgressBytes >= PROGRESS_STEP_BYTES) {
                                        lastProgressBytes = downloadedBytes
                                        onProgress(downloadedBytes)
                                    }
                                }
                                output.flush()
                                // Forces the bytes to storage before the rename, so the candidate
                                // file is never left with unwritten content.
                                fileOutput.fd.sync()
                                buffer.fill(0)
                            }
                        }
                    }
                }
                // The final call reports the exact total even when the last stretch was under one
                // progress step.
                onProgress(downloadedBytes)
                // Both the counted bytes and the on-disk length must match, which also catches a
                // stream that ended early.
                if (downloadedBytes != manifest.apkSize || partial.length() != manifest.apkSize) {
                    throw OtaClientException(OtaClientError.FILE_SIZE_MISMATCH)
                }
                // A malformed hash in the manifest is reported as a hash mismatch instead of a
                // separate error.
                val expected = hexToBytes(manifest.apkSha256)
                    ?: throw OtaClientException(OtaClientError.FILE_HASH_MISMATCH)
                val actual = digest.digest()
                // Compares in constant time; both arrays are then zeroed.
                val hashMatches = MessageDigest.isEqual(actual, expected)
                actual.fill(0)
                expected.fill(0)
                if (!hashMatches) {
                    throw OtaClientException(OtaClientError.FILE_HASH_MISMATCH)
                }
                // Any previous candidate is removed first, so the rename replaces it.
                deleteExactFile(candidate)
                if (!partial.renameTo(candidate) || !candidate.isFile) {
                    throw OtaClientException(OtaClientError.FILE_IO)
                }
                completed = true
                candidate
            } catch (error: OtaClientException) {
                throw error
            } catch (_: IOException) {
                // Any IOException here, including a failed file write, is reported as a network
                // error; a SecurityException maps to FILE_IO, unlike in fetchManifest.
                throw OtaClientException(OtaClientError.TLS_OR_NETWORK)
            } catch (_: SecurityException) {
                throw OtaClientException(OtaClientError.FILE_IO)
            }
        } finally {
            connection.disconnect()
            // Runs after every failure, including deadline, size and hash errors.
            if (!completed) deleteExactFile(partial)
        }
    }

    /**
     * Builds the same path downloadApk writes to; it does not check whether the file exists.
     */
    fun candidateFile(): File =
        File(File(context.noBackupFilesDir, UPDATE_DIRECTORY), CANDIDATE_FILE_NAME)

    /**
     * Removes both the verified and the partial file; a failed delete throws FILE_IO.
     */
    fun clearCandidate() {
        val root = File(context.noBackupFilesDir, UPDATE_DIRECTORY)
        deleteExactFile(File(root, CANDIDATE_FILE_NAME))
        deleteExactFile(File(root, PARTIAL_FILE_NAME))
    }

    /**
     * Opening through Network.openConnection binds the request to the selected physical network
     * rather than the default route.
     */
    private fun openHttps(uri: URI): HttpsURLConnection {
        val network = selectPhysicalNetwork()
        val rawConnection = try {
            network.openConnection(URL(uri.toASCIIString()))
        } catch (_: IOException) {
            throw OtaClientException(OtaClientError.TLS_OR_NETWORK)
        }
        val connection = rawConnection as? HttpsURLConnection
            ?: throw OtaClientException(OtaClientError.TLS_OR_NETWORK)
        // Redirects are not followed, so a 3xx answer fails the HTTP_OK check.
        connection.instanceFollowRedirects = false
        connection.connectTimeout = CONNECT_TIMEOUT_MS
        connection.readTimeout = READ_TIMEOUT_MS
        connection.requestMethod = "GET"
        connection.useCaches = false
        return connection
    }

    // Briefly prefers Wi-Fi, then falls back to any validated non-VPN network.
    private fun selectPhysicalNetwork(): Network {
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
            ?: throw OtaClientException(OtaClientError.NETWORK_UNAVAILABLE)
        // Worst case is about 4.75 s: 750 ms waiting for Wi-Fi, then up to 4 s for any matching
        // network.
        awaitMatchingNetwork(connectivity, NetworkCapabilities.TRANSPORT_WIFI, WIFI_PREFERENCE_WAIT_MS)
            ?.let { return it }
        return awaitMatchingNetwork(connectivity, null, PHYSICAL_NETWORK_WAIT_MS)
            ?: throw OtaClientException(OtaClientError.NETWORK_UNAVAILABLE)
    }

    private fun awaitMatchingNetwork(
        connectivity: ConnectivityManager,
        requiredTransport: Int?,
        timeoutMillis: Long,
    ): Network? {
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
        if (requireUnmetered) request.addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        // A null transport leaves the request open to any transport type.
        requiredTransport?.let(request::addTransportType)
        val selected = AtomicReference<Network?>(null)
        val ready = CountDownLatch(1)
        val callback = object : ConnectivityManager.NetworkCallback() {
            // The callback re-checks every capability and the update policy, and compareAndSet
            // keeps only the first network that passes.
            override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
                if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) &&
                    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) &&
                    OtaUpdatePolicy.acceptsNetwork(
                        if (requireUnmetered) OtaTrigger.AUTOMATIC else OtaTrigger.USER_CHECK,
                        capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED),
                    ) &&
                    (requiredTransport == null || capabilities.hasTransport(requiredTransport)) &&
                    selected.compareAndSet(null, network)
                ) {
                    ready.countDown()
                }
            }
        }
        return try {
            connectivity.registerNetworkCallback(request.build(), callback)
            try {
                // A timeout makes await return false, which yields null and lets the caller fall
                // back or fail.
                if (ready.await(timeoutMillis, TimeUnit.MILLISECONDS)) selected.get() else null
            } catch (_: InterruptedException) {
                // Restores the interrupt flag so code further up still sees the interruption.
                Thread.currentThread().interrupt()
                null
            }
        } catch (_: RuntimeException) {
            // A failed registration is treated the same as finding no network.
            null
        } finally {
            try {
                // Unregistering runs on every path; its exceptions are swallowed so they cannot
                // hide the result.
                connectivity.unregisterNetworkCallback(callback)
            } catch (_: RuntimeException) {
            }
        }
    }

    private fun requireSuccessfulResponse(
        connection: HttpsURLConnection,
        expectedContentType: String,
    ) {
        // Only 200 is accepted; partial content and all other codes fail.
        if (connection.responseCode != HttpURLConnection.HTTP_OK) {
            throw OtaClientException(OtaClientError.HTTP_STATUS)
        }
        // For example, "Application/Vnd.Android.Package-Archive; charset=x" becomes
        // "application/vnd.android.package-archive"; a missing header stays null and fails the
        // comparison.
        val actualContentType = connection.contentType
            ?.substringBefore(';')
            ?.trim()
            ?.lowercase(Locale.ROOT)
        if (actualContentType != expectedContentType) {
            throw OtaClientException(OtaClientError.CONTENT_TYPE)
        }
    }

    private fun readBounded(
        input: BufferedInputStream,
        maximumBytes: Int,
        deadlineMillis: Long,
    ): ByteArray {
        // The initial capacity is capped at 4096, so a large limit does not pre-allocate the whole
        // limit.
        val output = ByteArrayOutputStream(minOf(maximumBytes, 4096))
        val buffer = ByteArray(4096)
        while (SystemClock.elapsedRealtime() <= deadlineMillis) {
            val read = input.read(buffer)
            if (read == -1) {
                buffer.fill(0)
                return output.toByteArray()
            }
            // For example, with a 65536-byte limit and 63000 bytes already held, a 4096-byte read
            // totals 67096 and throws before the write.
            if (output.size() + read > maximumBytes) {
                throw OtaClientException(OtaClientError.RESPONSE_TOO_LARGE)
            }
            output.write(buffer, 0, read)
        }
        // Reached only when the loop condition fails, meaning the deadline passed before end of
        // stream.
        throw OtaClientException(OtaClientError.DEADLINE_EXCEEDED)
    }

    /**
     * Expects exactly 64 hex characters in either case; for example, "a3" gives high 10 and low 3,
     * stored as byte 0xA3.
     */
    private fun hexToBytes(value: String): ByteArray? {
        if (value.length != 64) return null
        val out = ByteArray(32)
        for (index in out.indices) {
            val high = value[index * 2].digitToIntOrNull(16) ?: return null
            val low = value[index * 2 + 1].digitToIntOrNull(16) ?: return null
            out[index] = ((high shl 4) or low).toByte()
        }
        return out
    }

    /**
     * Only regular files are deleted; a missing path or a directory is ignored, and a failed
     * delete throws.
     */
    private fun deleteExactFile(file: File) {
        if (file.isFile && !file.delete()) {
            throw OtaClientException(OtaClientError.FILE_IO)
        }
    }

    private companion object {
        const val UPDATE_DIRECTORY = "updates"

        const val CANDIDATE_FILE_NAME = "candidate.apk"

        const val PARTIAL_FILE_NAME = "candidate.apk.part"

        /**
         * Connection setup limit, in milliseconds, for each HTTPS request.
         */
        const val CONNECT_TIMEOUT_MS = 10_000

        /**
         * Limit for a single blocking read; the totals below bound whole bodies.
         */
        const val READ_TIMEOUT_MS = 15_000

        const val WIFI_PREFERENCE_WAIT_MS = 750L

        const val PHYSICAL_NETWORK_WAIT_MS = 4_000L

        const val MANIFEST_TOTAL_TIMEOUT_MS = 30_000L

        const val APK_TOTAL_TIMEOUT_MS = 300_000L

        const val DOWNLOAD_BUFFER_BYTES = 64 * 1024

        const val PROGRESS_STEP_BYTES = 256L * 1024L

        /**
         * Free space that must remain after the APK is allocated, 16 MiB.
         */
        const val MIN_FREE_SPACE_AFTER_DOWNLOAD = 16L * 1024L * 1024L

        const val MANIFEST_CONTENT_TYPE = "application/vnd.minolia.ota+json"

        const val APK_CONTENT_TYPE = "application/vnd.android.package-archive"
    }
}
