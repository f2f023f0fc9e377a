// Stands in for the MinoLia OTA update server (BuildConfig.LIM_OTA_ORIGIN, https://ota.minolia.test:8443
// in a -Pstand-ins build) and the release pipeline behind it: at start it builds an APK of the app
// with Debian's aapt (binary manifest: package, versionCode, versionName, minSdk 29) holding
// lib/arm64-v8a/liblim_platform.so cross-compiled from stubs/native/lim_platform.c, signs it with
// Debian's apksigner, and serves it with a manifest signed by the OTA test key in stubs/ota/.
// Hashes, sizes and signatures are computed from what was built.
package ru.minolia.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URI
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import ru.minolia.app.BuildConfig

/**
 * [versionCode] is the build on offer (the app's own code and below make the "not newer" cases);
 * [signedByOtherKey] signs the manifest with a key made at start instead of the OTA test key;
 * [alterServedApk] serves the built APK with one byte changed, so its hash differs from the
 * manifest's.
 */
class OtaStandInServer(
    val versionCode: Long = BuildConfig.VERSION_CODE + 1L,
    private val versionName: String = "${BuildConfig.VERSION_NAME}+$versionCode",
    private val packageName: String = BuildConfig.APPLICATION_ID,
    private val signedByOtherKey: Boolean = false,
    private val alterServedApk: Boolean = false,
) : AutoCloseable {
    private val work = File("target/stubs/ota")
    private val signerStore = File(work, "apk-signer.p12")

    /** DER of the certificate the APK is signed with: what a device that installed the app reports. */
    val signerCertificate: ByteArray

    private val apk: ByteArray
    private val manifest: ByteArray
    private val server: HttpsServer

    init {
        work.mkdirs()
        // The APK is signed with an EC key that keytool generates on the first run and keeps in
        // target/stubs/ota for later runs, not with the app's release signing key. The manifest's
        // apk_signer_sha256 and signerCertificate therefore describe this generated certificate.
        if (!signerStore.isFile) {
            run(
                File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair",
                "-keystore", signerStore.path, "-storetype", "PKCS12", "-storepass", PASSWORD,
                "-alias", SIGNER_ALIAS, "-keyalg", "EC", "-groupname", "secp256r1", "-validity", "3650",
                "-dname", "CN=MinoLia OTA stand-in",
            )
        }
        signerCertificate = KeyStore.getInstance("PKCS12").run {
            signerStore.inputStream().use { load(it, PASSWORD.toCharArray()) }
            getCertificate(SIGNER_ALIAS).encoded
        }
        apk = buildApk()
        val apkSha256 = hex(sha256(apk))
        val payload = """{"schema":1,"channel":"release-dev","package_name":"$packageName",""" +
            """"version_code":$versionCode,"version_name":"$versionName","min_sdk":29,"abi":"arm64-v8a",""" +
            """"apk_path":"/android/release-dev/apk/$apkSha256.apk","apk_size":${apk.size},""" +
            """"apk_sha256":"$apkSha256","apk_signer_sha256":"${hex(sha256(signerCertificate))}"}"""
        val payloadBytes = payload.toByteArray()
        val signature = Signature.getInstance("SHA256withECDSA").run {
            initSign(if (signedByOtherKey) otherKey() else testKey())
            update("MINOLIA-OTA-MANIFEST-V1\u0000".toByteArray())
            update(payloadBytes)
            sign()
        }
        val base64 = Base64.getUrlEncoder().withoutPadding()
        manifest = ("""{"schema":1,"payload_b64":"${base64.encodeToString(payloadBytes)}",""" +
            """"signature_b64":"${base64.encodeToString(signature)}"}""").toByteArray()

        val origin = URI(BuildConfig.LIM_OTA_ORIGIN)
        server = HttpsServer.create(InetSocketAddress(origin.host, if (origin.port == -1) 443 else origin.port), 0)
        server.httpsConfigurator = HttpsConfigurator(tlsContext())
        val served = if (alterServedApk) apk.copyOf().also { it[it.size / 2] = (it[it.size / 2] + 1).toByte() } else apk
        server.createContext("/") { exchange ->
            try {
                when (exchange.requestURI.rawPath) {
                    BuildConfig.LIM_OTA_MANIFEST_PATH -> exchange.reply("application/vnd.minolia.ota+json", manifest)
                    "/android/release-dev/apk/$apkSha256.apk" ->
                        exchange.reply("application/vnd.android.package-archive", served)
                    else -> exchange.sendResponseHeaders(404, -1)
                }
            } finally {
                exchange.close()
            }
        }
    }

    fun start(): OtaStandInServer = apply { server.start() }

    override fun close() {
        server.stop(0)
    }

    private fun buildApk(): ByteArray {
        val build = File(work, "apk-$packageName-$versionCode").apply { deleteRecursively() }
        val library = File(build, "stage/lib/arm64-v8a/liblim_platform.so").apply { parentFile.mkdirs() }
        val jdkInclude = File(System.getProperty("java.home"), "include")
        run(
            "aarch64-linux-gnu-gcc", "-shared", "-fPIC", "-O2", "-pthread",
            "-I${jdkInclude.path}", "-I${File(jdkInclude, "linux").path}",
            "-o", library.path, "stubs/native/lim_platform.c",
        )
        val androidManifest = File(build, "AndroidManifest.xml")
        // The APK built here holds only a binary manifest that declares android:hasCode="false"
        // and the native library, whereas an installable update of ru.minolia.app carries the
        // app's own compiled code, MainActivity among it.
        androidManifest.writeText(
            """
            <manifest xmlns:android="http://schemas.android.com/apk/res/android" package="$packageName"
                android:versionCode="$versionCode" android:versionName="$versionName">
                <uses-sdk android:minSdkVersion="29" android:targetSdkVersion="29" />
                <application android:label="MinoLia" android:hasCode="false" />
            </manifest>
            """.trimIndent(),
        )
        val unsigned = File(build, "unsigned.apk")
        val signed = File(build, "app.apk")
        run(
            "aapt", "package", "-f", "-M", androidManifest.path,
            "-I", "/usr/share/android-framework-res/framework-res.apk",
            "-F", unsigned.path, File(build, "stage").path,
        )
        run(
            "apksigner", "sign", "--ks", signerStore.path, "--ks-pass", "pass:$PASSWORD",
            "--ks-key-alias", SIGNER_ALIAS, "--min-sdk-version", "29", "--v2-signing-enabled", "true",
            "--out", signed.path, unsigned.path,
        )
        return signed.readBytes()
    }

    private fun tlsContext(): SSLContext {
        val store = KeyStore.getInstance("PKCS12")
        File("target/stubs/stub-tls.p12").inputStream().use { store.load(it, PASSWORD.toCharArray()) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keys.init(store, PASSWORD.toCharArray())
        return SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
    }

    private fun testKey(): PrivateKey {
        val pem = File("stubs/ota/ota-test-key.pem").readText()
            .replace(Regex("-----[A-Z ]+-----|\\s"), "")
        return KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)))
    }

    private fun otherKey(): PrivateKey =
        KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }
            .generateKeyPair().private

    private fun HttpExchange.reply(contentType: String, body: ByteArray) {
        responseHeaders.set("Content-Type", contentType)
        sendResponseHeaders(200, body.size.toLong())
        responseBody.write(body)
    }

    private fun run(vararg command: String) {
        val process = ProcessBuilder(*command).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        check(process.waitFor() == 0) { "${command.first()} failed: $output" }
    }

    private fun sha256(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)

    private fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }

    private companion object {
        const val PASSWORD = "changeit"
        const val SIGNER_ALIAS = "ota-apk"
    }
}
