// Stands in for the device's package parser behind PackageManager.getPackageArchiveInfo. Under
// Robolectric the platform parser returns null for a real APK, and Robolectric's SigningInfo shadow
// would drop parsed signers anyway. This one reads the APK's binary AndroidManifest.xml and
// verifies its v2/v3 signatures with apksig, as the platform's parser and ApkSignatureVerifier do
// on a device: an APK that fails to parse or verify gives null.
package ru.minolia.stubs

import android.app.ApplicationPackageManager
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import com.android.apksig.ApkVerifier
import com.android.apksig.apk.ApkUtils
import com.android.apksig.internal.apk.AndroidBinXmlParser
import com.android.apksig.util.DataSources
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowApplicationPackageManager
import org.robolectric.shadows.ShadowSigningInfo

@Implements(value = ApplicationPackageManager::class, isInAndroidSdk = false)
class ShadowArchivePackageManager : ShadowApplicationPackageManager() {
    @Implementation
    override fun getPackageArchiveInfo(archiveFilePath: String, flags: Int): PackageInfo? = try {
        RandomAccessFile(archiveFilePath, "r").use { file ->
            val manifest = ApkUtils.getAndroidManifest(DataSources.asDataSource(file))
            PackageInfo().apply {
                packageName = ApkUtils.getPackageNameFromBinaryAndroidManifest(manifest.duplicate())
                longVersionCode = ApkUtils.getLongVersionCodeFromBinaryAndroidManifest(manifest.duplicate())
                versionName = versionName(manifest.duplicate())
                applicationInfo = ApplicationInfo().also {
                    it.packageName = packageName
                    it.sourceDir = archiveFilePath
                    it.minSdkVersion = ApkUtils.getMinSdkVersionFromBinaryAndroidManifest(manifest.duplicate())
                }
                if (flags and PackageManager.GET_SIGNING_CERTIFICATES != 0) signingInfo = verifiedSigners(archiveFilePath)
            }
        }
    } catch (_: Exception) {
        null
    }

    private fun verifiedSigners(path: String): SigningInfo {
        val result = ApkVerifier.Builder(File(path)).setMinCheckedPlatformVersion(29).build().verify()
        check(result.isVerified) { "APK signatures do not verify: ${result.errors}" }
        return SigningInfo().also { info ->
            Shadow.extract<ShadowSigningInfo>(info).setSignatures(
                result.signerCertificates.map { Signature(it.encoded) }.toTypedArray(),
            )
        }
    }

    /** android:versionName on the <manifest> element, by its framework attribute id. */
    private fun versionName(manifest: ByteBuffer): String? {
        val parser = AndroidBinXmlParser(manifest)
        while (parser.eventType != AndroidBinXmlParser.EVENT_END_DOCUMENT) {
            if (parser.eventType == AndroidBinXmlParser.EVENT_START_ELEMENT && parser.name == "manifest" && parser.depth == 1) {
                return (0 until parser.attributeCount)
                    .firstOrNull { parser.getAttributeNameResourceId(it) == android.R.attr.versionName }
                    ?.let(parser::getAttributeStringValue)
            }
            parser.next()
        }
        return null
    }
}
