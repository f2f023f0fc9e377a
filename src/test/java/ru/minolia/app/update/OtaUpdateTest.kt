/*
 * Exercises the over-the-air update flow end to end under Robolectric, driving the settings screen
 * by tapping and awaiting string resources. Each test starts an OtaStandInServer through offer(),
 * which also fakes the installed app's signing certificate, its install permission and the
 * network. The await loop pumps Compose and republishes network capabilities until a condition
 * holds, and fails after 30 seconds with the current OtaUpdateStore state. Install tests go as far
 * as a committed PackageInstaller session and feed results into the status receiver that
 * ShadowStagingSession captured. checkedRecently must run before the activity starts so that no
 * automatic check races a test.
 */
package ru.minolia.app.update

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.Uri
import android.provider.Settings
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import ru.minolia.app.BuildConfig
import ru.minolia.app.MainActivity
import ru.minolia.app.R
import ru.minolia.stubs.OtaStandInServer
import ru.minolia.stubs.ShadowStagingSession

/** The update jobs, tried from the settings section as a user would, against the OTA stand-in. */
@RunWith(RobolectricTestRunner::class)
class OtaUpdateTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * Unconfined runs the state collector without a dispatcher hop, so emissions are recorded as
     * they are made. stopServer cancels it.
     */
    private val scope = CoroutineScope(Dispatchers.Unconfined)
    /**
     * Kept only so stopServer can close it. It stays null if a test never calls offer().
     */
    private var server: OtaStandInServer? = null
    /**
     * Must be set before offer() and before any await. It switches both the active NetworkInfo and
     * the published capabilities from cellular to Wi-Fi with NOT_METERED.
     */
    private var unmetered = false

    /** The app checked a moment ago, so no automatic check runs when it starts. */
    private val checkedRecently = object : ExternalResource() {
        // commit() writes synchronously, so the timestamp is in place before the compose rule
        // launches the activity.
        override fun before() {
            app.getSharedPreferences("lim_ota_check_v1", 0).edit()
                .putLong("last_automatic_check_millis", System.currentTimeMillis()).commit()
        }
    }

    /**
     * checkedRecently is the outer rule, so its before() runs ahead of the activity launch.
     */
    @get:Rule val chain: RuleChain = RuleChain.outerRule(checkedRecently).around(compose)

    @After
    fun stopServer() {
        // The collector is cancelled first so it stops recording before the server goes away.
        scope.cancel()
        server?.close()
    }

    @Test
    fun checkWithNothingNewerSaysCurrent() {
        // Offering the app's own version code means nothing newer is available.
        offer(OtaStandInServer(versionCode = BuildConfig.VERSION_CODE.toLong()))
        tap(R.string.update_check_again)
        await(R.string.update_current)
    }

    @Test
    fun checkOnMeteredNetworkOffersTheNewerBuild() {
        val offer = offer(OtaStandInServer())
        tap(R.string.update_check_again)
        // The expected text gets one argument: the version name and the offered version code
        // joined by '+'. For example, name 1.0 and code 5 give 1.0+5.
        await(R.string.update_available, "${BuildConfig.VERSION_NAME}+${offer.versionCode}")
    }

    @Test
    fun checkOnUnmeteredNetworkGoesStraightOnToDownload() {
        // On Wi-Fi the check runs straight through download and verification with no further tap.
        unmetered = true
        offer(OtaStandInServer())
        tap(R.string.update_check_again)
        await(R.string.update_verified)
    }

    @Test
    fun downloadShowsProgressVerifiesAndIsReady() {
        offer(OtaStandInServer())
        tap(R.string.update_check_again)
        await(R.string.update_download)
        val manifest = (OtaUpdateStore.state.value as OtaUpdateState.Available).manifest
        // Thread-safe, because emissions can arrive on another thread while the test thread reads
        // the list.
        val seen = CopyOnWriteArrayList<OtaUpdateState>()
        // A StateFlow hands its current value to a new collector at once, so the first entry is
        // the Available state and is dropped below.
        scope.launch { OtaUpdateStore.state.collect { seen += it } }
        tap(R.string.update_download)
        await(R.string.update_verified)
        // The exact list holds only if the store emits nothing between progress 0 and apkSize, and
        // only if states compare by value.
        assertEquals(
            listOf(
                OtaUpdateState.Downloading(manifest, 0L),
                OtaUpdateState.Downloading(manifest, manifest.apkSize),
                OtaUpdateState.Verifying(manifest),
                OtaUpdateState.Ready(manifest),
            ),
            seen.drop(1),
        )
    }

    @Test
    fun installerSuccessEndsInstalled() {
        val sessionId = installConfirmedByUser()
        installerReports(sessionId, PackageInstaller.STATUS_SUCCESS)
        await(R.string.update_installed)
    }

    @Test
    fun userAbortInInstallerEndsCancelled() {
        val sessionId = installConfirmedByUser()
        // An abort reported by the installer must map to the cancelled message, not to a general
        // failure.
        installerReports(sessionId, PackageInstaller.STATUS_FAILURE_ABORTED)
        await(R.string.update_error_cancelled)
    }

    @Test
    fun installWaitsForUnknownSourcesPermissionThenGoesOn() {
        // With install requests disallowed, the install tap must first send the user to Android's
        // unknown-sources settings.
        offer(OtaStandInServer(), canInstall = false)
        readyToInstall()
        tap(R.string.update_install)
        await(R.string.update_allow_install)
        tap(R.string.update_allow_install)
        val settings = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        // The settings intent must name this app through a package: URI.
        assertEquals(Uri.parse("package:${app.packageName}"), settings.data)
        // The user allows it in Android's settings and comes back.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Stepping the activity back to RESUMED stands in for the user's return. The app must
        // recheck the permission there and carry on by itself.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        await(R.string.update_preparing_installer)
        // Passing this means the session was staged and committed without a second tap.
        committedSession()
    }

    @Test
    fun automaticCheckOnWifiNotifiesAndTheNotificationInstalls() {
        unmetered = true
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        offer(OtaStandInServer())
        // Twelve hours after the last check the user comes back to the app.
        app.getSharedPreferences("lim_ota_check_v1", 0).edit()
            .putLong("last_automatic_check_millis", System.currentTimeMillis() - 12 * 60 * 60 * 1_000L).commit()
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        await(R.string.update_install)
        // single() fails if the app posted no notification or more than one.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(app.getString(R.string.ota_available_title), shadowOf(notification).contentTitle)
        notification.contentIntent.send()
        // Under Robolectric, send() only records the started intent. Building the prompt activity
        // from that intent runs what the notification opens.
        Robolectric.buildActivity(OtaInstallPromptActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        await(R.string.update_preparing_installer)
        committedSession()
    }

    /** The process that showed the notification is gone: nothing verified is left in memory. */
    @Test
    fun updateNotificationFetchesVerifiesAndStagesTheInstall() {
        offer(OtaStandInServer())
        // Launched with no prior check in this process, so the prompt must fetch and verify the
        // manifest and the APK by itself.
        Robolectric.buildActivity(OtaInstallPromptActivity::class.java).setup()
        await(R.string.update_preparing_installer)
        // A staging progress of 1f shows the whole APK was written into the session before commit.
        assertEquals(1f, Shadow.extract<ShadowStagingSession>(session(committedSession())).stagingProgress)
        // The prompt then hands over to MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }

    @Test
    fun manifestSignedByAnotherKeyIsRejected() {
        // The signature failure must show at the check itself, before any download offer.
        offer(OtaStandInServer(signedByOtherKey = true))
        tap(R.string.update_check_again)
        await(R.string.update_error_signature)
    }

    @Test
    fun apkWhoseHashDiffersIsRejected() {
        // The altered APK passes the check and fails only after download.
        offer(OtaStandInServer(alterServedApk = true))
        tap(R.string.update_check_again)
        await(R.string.update_download)
        tap(R.string.update_download)
        await(R.string.update_error_file)
    }

    /**
     * Serves [server] to a device where the installed app is signed like its APK, on a metered
     * (or Wi-Fi) network, and opens the settings section.
     */
    private fun offer(server: OtaStandInServer, canInstall: Boolean = true): OtaStandInServer {
        this.server = server.start()
        val signing = SigningInfo()
        shadowOf(signing).setSignatures(arrayOf(Signature(server.signerCertificate)))
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo = signing
        shadowOf(app.packageManager).setCanRequestPackageInstalls(canInstall)
        // When metered, the active NetworkInfo is left as Robolectric has it, while await still
        // publishes cellular capabilities.
        if (unmetered) {
            shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true),
            )
        }
        // isSelectable narrows the match to the navigation entry rather than any other node with
        // the same text.
        compose.onNode(hasText(app.getString(R.string.nav_settings)) and isSelectable()).performClick()
        return server
    }

    private fun readyToInstall() {
        // Assumes unmetered is false. On Wi-Fi the check goes straight on to download, and there
        // is no download button to tap.
        tap(R.string.update_check_again)
        await(R.string.update_download)
        tap(R.string.update_download)
        await(R.string.update_install)
    }

    /** Installs up to Android's confirmation, which the app shows from its screen. */
    private fun installConfirmedByUser(): Int {
        offer(OtaStandInServer())
        readyToInstall()
        tap(R.string.update_install)
        // The install tap alone must stage and commit the session.
        val sessionId = committedSession()
        val confirmation = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // Reports PENDING_USER_ACTION carrying Android's confirmation intent. The app must start
        // that intent from its activity, which the action check below verifies.
        installerReports(sessionId, PackageInstaller.STATUS_PENDING_USER_ACTION, confirmation)
        await(R.string.update_waiting_for_android)
        assertEquals(confirmation.action, shadowOf(compose.activity).nextStartedActivity.action)
        return sessionId
    }

    /** The app's one session, once it is staged and committed. */
    private fun committedSession(): Int {
        // sessionId is non-null only after commit. Waiting for it keeps mySessions from being read
        // too early.
        await { OtaUpdateStore.state.value.let { it is OtaUpdateState.Installing && it.sessionId != null } }
        // single() requires exactly one open session belonging to the app.
        val info = app.packageManager.packageInstaller.mySessions.single()
        assertEquals(app.packageName, info.appPackageName)
        return info.sessionId
    }

    private fun session(sessionId: Int) = app.packageManager.packageInstaller.openSession(sessionId)

    /** What the installer reports through the status receiver the app committed the session with. */
    private fun installerReports(sessionId: Int, status: Int, confirmation: Intent? = null) {
        // Builds the result the way PackageInstaller delivers it: the session id and status
        // extras, plus EXTRA_INTENT when the user must confirm.
        val result = Intent()
            .putExtra(PackageInstaller.EXTRA_SESSION_ID, sessionId)
            .putExtra(PackageInstaller.EXTRA_STATUS, status)
        confirmation?.let { result.putExtra(Intent.EXTRA_INTENT, it) }
        // The shadow captures the status receiver at commit, so checkNotNull fails for a session
        // that was never committed.
        checkNotNull(Shadow.extract<ShadowStagingSession>(session(sessionId)).statusReceiver)
            .sendIntent(app, 0, result, null, null)
    }

    private fun tap(id: Int) {
        // hasText matches the whole text, so the resource must be a node's exact label.
        // performScrollTo brings it on screen before the click.
        compose.onNode(hasText(app.getString(id))).performScrollTo().performClick()
    }

    private fun await(id: Int, vararg args: Any) {
        val text = app.getString(id, *args)
        // Querying all nodes means no match gives an empty list instead of an error, and duplicate
        // matches are allowed.
        await { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * Runs the app until [done], answering its network requests as the device's connectivity
     * service would: with the active network and its capabilities.
     */
    private fun await(done: () -> Boolean) {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        // Built once per await and republished each round, so network requests the app makes after
        // the loop starts still get an answer.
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
            // The transport follows unmetered: Wi-Fi when set, cellular otherwise.
            addTransportType(if (unmetered) NetworkCapabilities.TRANSPORT_WIFI else NetworkCapabilities.TRANSPORT_CELLULAR)
        }
        // A 30-second wall-clock deadline. The failure message names the store's state, showing
        // where the flow stopped.
        val deadline = System.currentTimeMillis() + 30_000
        while (true) {
            // waitForIdle lets Compose and the main looper settle before done is evaluated.
            compose.waitForIdle()
            if (done()) return
            check(System.currentTimeMillis() < deadline) { "update state stuck at ${OtaUpdateStore.state.value}" }
            // Publishes the capabilities for the current active network again each round.
            shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
            Thread.sleep(20)
        }
    }
}
