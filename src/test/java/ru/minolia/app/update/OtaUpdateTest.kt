package ru.minolia.app.update

import android.app.Application
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Looper
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowPackageInstaller
import ru.minolia.app.BuildConfig
import ru.minolia.app.MainActivity
import ru.minolia.stubs.OtaStandInServer

@RunWith(RobolectricTestRunner::class)
class OtaUpdateTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
    private val scope = CoroutineScope(Dispatchers.Unconfined)
    private val seen = CopyOnWriteArrayList<OtaUpdateState>()
    private var server: OtaStandInServer? = null
    private var unmetered = false

    @After
    fun tearDown() {
        scope.cancel()
        server?.close()
    }

    @Test
    fun checkWithNothingNewerSaysCurrent() {
        open(OtaStandInServer(versionCode = BuildConfig.VERSION_CODE.toLong()))
        OtaUpdateStore.checkForUpdates()
        assertEquals(OtaUpdateState.Current, await { it !is OtaUpdateState.Checking })
    }

    @Test
    fun checkWithNewerBuildOffersIt() {
        val offer = open(OtaStandInServer())
        OtaUpdateStore.checkForUpdates()
        val available = await { it !is OtaUpdateState.Checking } as OtaUpdateState.Available
        assertEquals(offer.versionCode, available.manifest.versionCode)
    }

    @Test
    fun downloadVerifiesTheApkAndIsReady() {
        val offer = open(OtaStandInServer())
        OtaUpdateStore.checkForUpdates()
        val available = await { it is OtaUpdateState.Available } as OtaUpdateState.Available
        OtaUpdateStore.downloadAvailableUpdate()
        await { it is OtaUpdateState.Ready || it is OtaUpdateState.Failure }
        assertEquals(
            listOf(
                OtaUpdateState.Downloading(available.manifest, 0L),
                OtaUpdateState.Downloading(available.manifest, available.manifest.apkSize),
                OtaUpdateState.Verifying(available.manifest),
                OtaUpdateState.Ready(available.manifest),
            ),
            seen.dropWhile { it !is OtaUpdateState.Downloading },
        )
        assertEquals(offer.versionCode, available.manifest.versionCode)
    }

    @Test
    fun installerSuccessEndsInstalled() {
        open(OtaStandInServer())
        val sessionId = installReady()
        answerInstaller(sessionId, PackageInstaller.STATUS_SUCCESS)
        assertEquals(OtaUpdateState.Installed, await { it !is OtaUpdateState.Installing })
    }

    @Test
    fun installerAbortEndsCancelled() {
        open(OtaStandInServer())
        val sessionId = installReady()
        answerInstaller(sessionId, PackageInstaller.STATUS_FAILURE_ABORTED)
        assertEquals(
            OtaUpdateState.Failure(OtaUpdateError.CANCELLED),
            await { it !is OtaUpdateState.Installing },
        )
    }

    private fun installReady(): Int {
        OtaUpdateStore.checkForUpdates()
        await { it is OtaUpdateState.Available }
        OtaUpdateStore.downloadAvailableUpdate()
        await { it is OtaUpdateState.Ready }
        OtaUpdateStore.installVerifiedUpdate()
        val installing = await { it is OtaUpdateState.Installing && it.sessionId != null } as OtaUpdateState.Installing
        val sessionId = installing.sessionId!!
        val session = app.packageManager.packageInstaller.getSessionInfo(sessionId)
        assertEquals(app.packageName, session?.appPackageName)
        // The installer asks the user; the app shows its confirmation screen from the resumed activity.
        val confirmation = Intent("android.content.pm.action.CONFIRM_INSTALL")
        answerInstaller(sessionId, PackageInstaller.STATUS_PENDING_USER_ACTION, confirmation)
        await { it is OtaUpdateState.Installing && it.confirmationShown }
        assertEquals(confirmation.action, shadowOf(activity!!.get()).nextStartedActivity.action)
        return sessionId
    }

    private var activity: ActivityController<MainActivity>? = null

    /** A device where the app is installed signed like the stand-in's APK and checked recently. */
    private fun open(offer: OtaStandInServer, canInstall: Boolean = true): OtaStandInServer {
        server = offer.start()
        val signing = SigningInfo()
        shadowOf(signing).setSignatures(arrayOf(Signature(offer.signerCertificate)))
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo = signing
        shadowOf(app.packageManager).setCanRequestPackageInstalls(canInstall)
        app.getSharedPreferences("lim_ota_check_v1", 0).edit()
            .putLong("last_automatic_check_millis", System.currentTimeMillis()).commit()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        scope.launch { OtaUpdateStore.state.collect { seen += it } }
        return offer
    }

    /**
     * Runs the main looper until [done], answering the app's network requests as the device's
     * connectivity service would: with the active network's capabilities.
     */
    private fun await(done: (OtaUpdateState) -> Boolean): OtaUpdateState {
        val network = connectivity.activeNetwork
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).apply {
            listOf(
                NetworkCapabilities.NET_CAPABILITY_INTERNET,
                NetworkCapabilities.NET_CAPABILITY_VALIDATED,
                NetworkCapabilities.NET_CAPABILITY_NOT_VPN,
                NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED,
                NetworkCapabilities.NET_CAPABILITY_TRUSTED,
                NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING,
                NetworkCapabilities.NET_CAPABILITY_FOREGROUND,
                NetworkCapabilities.NET_CAPABILITY_NOT_CONGESTED,
                NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED,
                NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED,
            ).forEach(::addCapability)
            if (unmetered) addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
            addTransportType(if (unmetered) NetworkCapabilities.TRANSPORT_WIFI else NetworkCapabilities.TRANSPORT_CELLULAR)
        }
        val deadline = System.currentTimeMillis() + 30_000
        while (!done(OtaUpdateStore.state.value)) {
            check(System.currentTimeMillis() < deadline) { "stuck at ${OtaUpdateStore.state.value}, saw $seen" }
            shadowOf(connectivity).setNetworkCapabilities(network, capabilities)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
        return OtaUpdateStore.state.value
    }

    /** What PackageInstaller reports through the status receiver the app committed the session with. */
    private fun answerInstaller(sessionId: Int, status: Int, confirmation: Intent? = null) {
        val session = app.packageManager.packageInstaller.openSession(sessionId)
        val statusReceiver = Shadow.extract<ShadowPackageInstaller.ShadowSession>(session)
            .let { shadow -> ShadowPackageInstaller.ShadowSession::class.java.getDeclaredField("statusReceiver").apply { isAccessible = true }.get(shadow) }
            as android.content.IntentSender
        val fillIn = Intent()
            .putExtra(PackageInstaller.EXTRA_SESSION_ID, sessionId)
            .putExtra(PackageInstaller.EXTRA_STATUS, status)
        confirmation?.let { fillIn.putExtra(Intent.EXTRA_INTENT, it) }
        statusReceiver.sendIntent(app, 0, fillIn, null, null)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
