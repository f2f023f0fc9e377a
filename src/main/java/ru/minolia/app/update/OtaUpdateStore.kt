/*
 * Runs the over-the-air update as one state machine published through state. A check fetches and
 * verifies a signed manifest, and a newer version is downloaded and its package verified. The
 * verified file is then staged in a PackageInstaller session, whose callbacks finish the install.
 * Transitions that start work go through begin, a compare-and-set loop that only leaves allowed
 * states, so duplicate taps and automatic checks drop out instead of racing. The persisted session
 * record ties installer callbacks to the current attempt, and initialize uses it to settle a
 * session left by an earlier process.
 */
package ru.minolia.app.update

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Handler
import android.os.Looper
import java.net.URI
import java.net.URISyntaxException
import java.util.concurrent.Executors
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import ru.minolia.app.BuildConfig
import ru.minolia.app.R
import ru.minolia.app.core.VpnConnectionState
import ru.minolia.app.core.VpnStatusStore

/**
 * Drives one update at a time from manifest to installer session and publishes where it is for
 * the settings card. Network, file and installer work runs on the single update thread; installer
 * callbacks and activity events arrive on the main thread.
 */
object OtaUpdateStore {
    /** The path segment OtaContract requires in every APK path. */
    private const val CHANNEL = "release-dev"
    private const val MIN_SDK = 29L
    private const val ABI = "arm64-v8a"
    private const val CHECK_PREFERENCES_NAME = "lim_ota_check_v1"
    /**
     * The time of the last automatic check lives in its own preferences file, so the interval
     * survives process restarts.
     */
    private const val KEY_LAST_AUTOMATIC_CHECK = "last_automatic_check_millis"
    private const val NOTIFICATION_CHANNEL_ID = "lim_ota"
    /**
     * A fixed id, so a new ready notification replaces the previous one instead of stacking.
     */
    private const val NOTIFICATION_ID = 2

    /**
     * Starts Idle. Most writers set whole values directly, and begin is the only compare-and-set.
     */
    private val mutableState = MutableStateFlow<OtaUpdateState>(OtaUpdateState.Idle)
    val state: StateFlow<OtaUpdateState> = mutableState.asStateFlow()

    /**
     * A single thread means checks, downloads, installs and reconciliation never overlap and run
     * in submission order.
     */
    private val executor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "lim-vpn-ota")
    }
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Volatile because launch reads it on the caller's thread while initialize writes it. launch
     * and onActivityResumed do nothing while it is null.
     */
    @Volatile
    private var appContext: Context? = null

    // Main thread only.
    private var resumedActivity: Activity? = null
    /**
     * Set by onInstallerPendingUserAction and consumed once by startHeldConfirmation. Installer
     * results, malformed callbacks and initialize clear it.
     */
    private var heldConfirmation: Intent? = null

    @Synchronized
    fun initialize(context: Context) {
        val application = context.applicationContext
        // Activities pass the same application context on every creation; only a new application
        // (a new process) starts from Idle and looks at a session left by the previous one.
        if (appContext === application) return
        appContext = application
        // A new process drops any held intent and resets to Idle before the update thread
        // reconciles the persisted session, which may move state to Installing.
        heldConfirmation = null
        mutableState.value = OtaUpdateState.Idle
        executor.execute { reconcileSession(application) }
    }

    fun checkForUpdates() {
        // isSettled allows a user check from any state with no work running, including Available
        // and Ready.
        launch(OtaUpdateState.Checking, ::isSettled) { context -> check(context, OtaTrigger.USER_CHECK, null) }
    }

    fun downloadAvailableUpdate() {
        // Only starts from Available, and begin compares with that exact value, so a state change
        // between this read and begin drops the tap.
        val available = mutableState.value as? OtaUpdateState.Available ?: return
        launch(OtaUpdateState.Downloading(available.manifest, 0L), { it == available }) { context ->
            val policy = policy(context) ?: return@launch fail(OtaUpdateError.CONFIGURATION)
            download(context, OtaClient(context), policy, available.manifest, OtaTrigger.USER_DOWNLOAD)
        }
    }

    fun installVerifiedUpdate() {
        val current = mutableState.value
        // PermissionRequired carries the manifest too, so returning from settings installs again
        // without a new download.
        val manifest = when (current) {
            is OtaUpdateState.Ready -> current.manifest
            is OtaUpdateState.PermissionRequired -> current.manifest
            else -> return
        }
        // Installing without a session id is the "preparing" step shown while the file is staged.
        launch(OtaUpdateState.Installing(manifest.versionCode, null, false), { it == current }) { context ->
            install(context, manifest)
        }
    }

    /**
     * The notification outlives the process: with nothing verified in memory, the manifest is
     * fetched again and the package downloaded and checked before it is staged.
     */
    fun installFromNotification() {
        val current = mutableState.value
        if (current is OtaUpdateState.Ready || current is OtaUpdateState.PermissionRequired) {
            installVerifiedUpdate()
        } else {
            // USER_INSTALL is the trigger here, so what download does after verification follows
            // that trigger's policy.
            launch(OtaUpdateState.Checking, ::isSettled) { context -> check(context, OtaTrigger.USER_INSTALL, null) }
        }
    }

    fun onActivityResumed(activity: Activity) {
        // The activity is recorded first so a held confirmation can start right away.
        resumedActivity = activity
        startHeldConfirmation()
        val context = appContext ?: return
        executor.execute {
            // An automatic check never replaces an update the user is already looking at.
            if (!isQuiet(mutableState.value) || !claimAutomaticCheck(context)) return@execute
            // begin rechecks isQuiet atomically and returns the state it replaced, which a silent
            // network failure in fetchManifest restores.
            val previous = begin(OtaUpdateState.Checking, ::isQuiet) ?: return@execute
            check(context, OtaTrigger.AUTOMATIC, previous)
        }
    }

    fun onActivityPaused(activity: Activity) {
        // An identity check, so a late pause from an old activity does not clear a newer resumed
        // one.
        if (resumedActivity === activity) resumedActivity = null
    }

    /** Called on every resume, so the return from the unknown-sources screen goes on by itself. */
    fun resumeAfterPermissionIfGranted() {
        val context = appContext ?: return
        if (mutableState.value !is OtaUpdateState.PermissionRequired) return
        // Continues only if the state is still PermissionRequired and installs from this app are
        // now allowed. Otherwise nothing changes.
        if (context.packageManager.canRequestPackageInstalls()) installVerifiedUpdate()
    }

    fun onPermissionSettingsLaunchFailed() {
        // Set directly without begin, so it replaces whatever state is current.
        mutableState.value = OtaUpdateState.Failure(OtaUpdateError.PERMISSION)
    }

    fun onInstallerPendingUserAction(context: Context, sessionId: Int, confirmation: Intent) {
        val record = OtaInstallSessionPersistence.read(context)
        // acceptsCallback decides from the persisted record and the session id whether this
        // callback belongs to the current attempt. A rejected callback changes nothing.
        if (!OtaInstallSessionPolicy.acceptsCallback(record, sessionId)) return
        heldConfirmation = confirmation
        // The !! relies on acceptsCallback accepting only a non-null record. confirmationShown
        // starts false until the intent is actually started.
        mutableState.value = OtaUpdateState.Installing(record!!.targetVersionCode, sessionId, false)
        // Without a resumed activity the intent waits for the next onActivityResumed.
        startHeldConfirmation()
    }

    fun onInstallerResult(context: Context, sessionId: Int, status: Int) {
        val record = OtaInstallSessionPersistence.read(context)
        if (!OtaInstallSessionPolicy.acceptsCallback(record, sessionId)) return
        // The record is cleared and the held intent dropped before the final state is published.
        OtaInstallSessionPersistence.clearMatching(context, sessionId)
        heldConfirmation = null
        mutableState.value = when (status) {
            PackageInstaller.STATUS_SUCCESS -> {
                // The downloaded file is deleted on the update thread, while Installed is
                // published at once without waiting.
                executor.execute { clearCandidate(context) }
                OtaUpdateState.Installed
            }
            // An aborted session, such as one the user declined, is shown as CANCELLED. Every
            // other non-success status is an installer failure.
            PackageInstaller.STATUS_FAILURE_ABORTED -> OtaUpdateState.Failure(OtaUpdateError.CANCELLED)
            else -> OtaUpdateState.Failure(OtaUpdateError.INSTALLER)
        }
    }

    fun onInstallerCallbackMalformed(context: Context, sessionId: Int) {
        val record = OtaInstallSessionPersistence.read(context)
        if (!OtaInstallSessionPolicy.acceptsCallback(record, sessionId)) return
        // A callback that cannot be read is treated as a failure: its session is abandoned, then
        // its record cleared.
        abandonSession(context, sessionId)
        OtaInstallSessionPersistence.clearMatching(context, sessionId)
        heldConfirmation = null
        mutableState.value = OtaUpdateState.Failure(OtaUpdateError.INSTALLER)
    }

    /**
     * Moves to [next] on the calling thread, so a second tap sees a busy state and is dropped, then
     * runs [job] on the update thread.
     */
    private fun launch(next: OtaUpdateState, from: (OtaUpdateState) -> Boolean, job: (Context) -> Unit) {
        val context = appContext ?: return
        // If begin refuses, nothing is queued and the call has no effect.
        begin(next, from) ?: return
        executor.execute { job(context) }
    }

    private fun begin(next: OtaUpdateState, from: (OtaUpdateState) -> Boolean): OtaUpdateState? {
        // Loops only when another thread changed the state between the read and compareAndSet.
        // compareAndSet compares with equals, so an equal data-class value counts as unchanged.
        while (true) {
            val current = mutableState.value
            if (!from(current)) return null
            if (mutableState.compareAndSet(current, next)) return current
        }
    }

    private fun isSettled(state: OtaUpdateState): Boolean =
        state !is OtaUpdateState.Checking && state !is OtaUpdateState.Downloading &&
            state !is OtaUpdateState.Verifying && state !is OtaUpdateState.Installing

    /**
     * Narrower than isSettled, so an automatic check never replaces Available, Ready,
     * PermissionRequired or Installed.
     */
    private fun isQuiet(state: OtaUpdateState): Boolean =
        state is OtaUpdateState.Idle || state is OtaUpdateState.Current || state is OtaUpdateState.Failure

    /** [previous] is what a silent automatic check goes back to. */
    private fun check(context: Context, trigger: OtaTrigger, previous: OtaUpdateState?) {
        val policy = policy(context) ?: return fail(OtaUpdateError.CONFIGURATION)
        val client = OtaClient(context, OtaUpdatePolicy.requiresUnmeteredNetwork(trigger))
        val manifest = fetchManifest(client, policy, trigger, previous) ?: return
        // Given the trigger and whether the active network is unmetered, the policy may hold off
        // the download and only offer the update as Available.
        if (!OtaUpdatePolicy.downloadAfterManifest(trigger, client.isActiveNetworkUnmetered())) {
            mutableState.value = OtaUpdateState.Available(manifest)
            return
        }
        download(context, client, policy, manifest, trigger)
    }

    /** Returns null once the state already says why there is nothing to download. */
    private fun fetchManifest(
        client: OtaClient,
        policy: OtaPolicy,
        trigger: OtaTrigger,
        previous: OtaUpdateState?,
    ): OtaManifest? {
        val envelope = try {
            // The manifest URL is the configured origin resolved against the build's manifest
            // path.
            client.fetchManifest(policy.origin.resolve(BuildConfig.LIM_OTA_MANIFEST_PATH))
        } catch (error: OtaClientException) {
            // Only the automatic path passes a previous state, so a user check always shows a
            // network failure. An automatic one with no network may quietly restore the state it
            // replaced.
            if (previous != null && error.error == OtaClientError.NETWORK_UNAVAILABLE &&
                OtaUpdatePolicy.silentOnNetworkUnavailable(trigger)
            ) {
                mutableState.value = previous
            } else {
                fail(clientError(error.error))
            }
            return null
        }
        return when (val result = OtaContract.parseAndVerify(envelope, policy)) {
            // The contract lets an equal version code through; only a higher one is an update.
            is OtaManifestResult.Success -> if (result.manifest.versionCode > policy.currentVersionCode) {
                result.manifest
            } else {
                mutableState.value = OtaUpdateState.Current
                null
            }
            is OtaManifestResult.Failure -> {
                // A downgrade result is shown as up to date, not as an error.
                if (result.error == OtaManifestError.DOWNGRADE) {
                    mutableState.value = OtaUpdateState.Current
                } else {
                    fail(manifestError(result.error))
                }
                null
            }
        }
    }

    private fun download(
        context: Context,
        client: OtaClient,
        policy: OtaPolicy,
        manifest: OtaManifest,
        trigger: OtaTrigger,
    ) {
        // An APK URI the contract rejects is reported as a manifest problem.
        val apkUri = OtaContract.resolveApkUri(manifest, policy) ?: return fail(OtaUpdateError.MANIFEST)
        // Progress starts at zero here, since a check arrives in Checking rather than Downloading.
        mutableState.value = OtaUpdateState.Downloading(manifest, 0L)
        val candidate = try {
            // Each progress report replaces the state with the byte count so far.
            client.downloadApk(apkUri, manifest) { downloaded ->
                mutableState.value = OtaUpdateState.Downloading(manifest, downloaded)
            }
        } catch (error: OtaClientException) {
            return fail(clientError(error.error))
        }
        mutableState.value = OtaUpdateState.Verifying(manifest)
        // A non-null verifier result is the error, and null means the package passed.
        OtaPackageVerifier.verify(context, candidate, manifest)?.let { return fail(packageError(it)) }
        // The trigger decides whether a verified package waits for a tap, posts a notification
        // first, or goes straight to staging.
        when (OtaUpdatePolicy.afterVerified(trigger)) {
            OtaVerifiedAction.SHOW_READY -> mutableState.value = OtaUpdateState.Ready(manifest)
            OtaVerifiedAction.NOTIFY_READY -> {
                notifyReady(context)
                mutableState.value = OtaUpdateState.Ready(manifest)
            }
            OtaVerifiedAction.STAGE_INSTALL -> install(context, manifest)
        }
    }

    private fun install(context: Context, manifest: OtaManifest) {
        mutableState.value = OtaUpdateState.Installing(manifest.versionCode, null, false)
        // A new OtaClient is created here only to locate the candidate file for staging.
        val result = OtaInstaller.stageAndCommit(context, OtaClient(context).candidateFile(), manifest)
        mutableState.value = when (result) {
            is OtaInstallerResult.Started -> OtaUpdateState.Installing(manifest.versionCode, result.sessionId, false)
            // A session from an earlier tap is still with the installer; its callback ends it.
            is OtaInstallerResult.AlreadyActive -> OtaUpdateState.Installing(
                result.session.targetVersionCode,
                result.session.sessionId,
                false,
            )
            OtaInstallerResult.PermissionRequired -> OtaUpdateState.PermissionRequired(manifest)
            OtaInstallerResult.Failed -> OtaUpdateState.Failure(OtaUpdateError.INSTALLER)
        }
    }

    private fun reconcileSession(context: Context) {
        // No persisted record means there is no earlier session to settle.
        val record = OtaInstallSessionPersistence.read(context) ?: return
        val session = try {
            // getSessionInfo returns null for an unknown id, and a SecurityException is treated as
            // the same missing session.
            context.packageManager.packageInstaller.getSessionInfo(record.sessionId)
        } catch (_: SecurityException) {
            null
        }
        when (
            OtaInstallSessionPolicy.reconcile(
                record,
                systemSessionExists = session != null,
                systemSessionCommitted = session?.isCommitted == true,
                packageMatches = session?.appPackageName == context.packageName,
            )
        ) {
            OtaInstallSessionReconcileAction.NONE -> Unit
            OtaInstallSessionReconcileAction.CLEAR_MISSING ->
                OtaInstallSessionPersistence.clearMatching(context, record.sessionId)
            OtaInstallSessionReconcileAction.ABANDON_UNCOMMITTED -> {
                abandonSession(context, record.sessionId)
                OtaInstallSessionPersistence.clearMatching(context, record.sessionId)
            }
            // The installer still owns it; its status broadcast will end the install.
            OtaInstallSessionReconcileAction.KEEP_COMMITTED -> mutableState.value =
                OtaUpdateState.Installing(record.targetVersionCode, record.sessionId, false)
        }
    }

    private fun policy(context: Context): OtaPolicy? {
        // Without the installed signer hash there is no policy, so check and download stop with
        // CONFIGURATION.
        val installedSigner = OtaPackageVerifier.installedSignerSha256(context) ?: return null
        val origin = try {
            // An unparsable origin in BuildConfig also yields no policy.
            URI(BuildConfig.LIM_OTA_ORIGIN)
        } catch (_: URISyntaxException) {
            return null
        }
        return OtaPolicy(
            channel = CHANNEL,
            packageName = context.packageName,
            currentVersionCode = BuildConfig.VERSION_CODE.toLong(),
            minSdk = MIN_SDK,
            abi = ABI,
            origin = origin,
            publicKeySpkiBase64 = BuildConfig.LIM_OTA_PUBLIC_KEY_SPKI_BASE64,
            installedSignerSha256 = installedSigner,
        )
    }

    /** Records the attempt before it runs, so a check that fails still waits a full interval. */
    private fun claimAutomaticCheck(context: Context): Boolean {
        val preferences = context.getSharedPreferences(CHECK_PREFERENCES_NAME, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        // contains is checked so a missing key becomes null rather than being read as a check at
        // time 0.
        val last = if (preferences.contains(KEY_LAST_AUTOMATIC_CHECK)) {
            preferences.getLong(KEY_LAST_AUTOMATIC_CHECK, 0L)
        } else {
            null
        }
        if (!OtaUpdatePolicy.shouldRunAutomaticCheck(now, last)) return false
        // commit writes synchronously, on the update thread, before the check itself runs.
        preferences.edit().putLong(KEY_LAST_AUTOMATIC_CHECK, now).commit()
        return true
    }

    private fun startHeldConfirmation() {
        // Posted so it runs on the main thread, where both fields are read. If either is missing,
        // the intent keeps waiting.
        mainHandler.post {
            val activity = resumedActivity ?: return@post
            val confirmation = heldConfirmation ?: return@post
            // Cleared before starting, so each held intent is started at most once.
            heldConfirmation = null
            val current = mutableState.value
            mutableState.value = try {
                activity.startActivity(confirmation)
                // Only an Installing state records that the prompt was shown, and any other state
                // is republished unchanged.
                if (current is OtaUpdateState.Installing) current.copy(confirmationShown = true) else current
            } catch (_: RuntimeException) {
                // If the system refuses to start the intent, the install ends as an installer
                // failure.
                OtaUpdateState.Failure(OtaUpdateError.INSTALLER)
            }
        }
    }

    private fun notifyReady(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        // The tunnel state is read once at posting time, and the text is not updated if it changes
        // later.
        val connected = VpnStatusStore.status.value.state == VpnConnectionState.CONNECTED
        // FLAG_IMMUTABLE is needed for PendingIntents on recent Android. FLAG_UPDATE_CURRENT
        // reuses the single request code 0.
        val open = PendingIntent.getActivity(
            context,
            0,
            Intent(context, OtaInstallPromptActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        try {
            // Creating an existing channel again does not reset it, so this runs before every
            // notify.
            manager.createNotificationChannel(
                NotificationChannel(
                    NOTIFICATION_CHANNEL_ID,
                    context.getString(R.string.update_title),
                    NotificationManager.IMPORTANCE_DEFAULT,
                ),
            )
            manager.notify(
                NOTIFICATION_ID,
                Notification.Builder(context, NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_vpn_shield)
                    .setContentTitle(context.getString(R.string.ota_available_title))
                    // Installing restarts the app, which drops a running tunnel.
                    .setContentText(
                        context.getString(
                            if (connected) R.string.ota_available_text_vpn else R.string.ota_available_text,
                        ),
                    )
                    .setContentIntent(open)
                    .setAutoCancel(true)
                    .build(),
            )
        } catch (_: SecurityException) {
            // Without the notification permission the card alone shows the update.
        }
    }

    private fun clearCandidate(context: Context) {
        try {
            OtaClient(context).clearCandidate()
        } catch (_: OtaClientException) {
            // A leftover file is replaced by the next download.
        }
    }

    private fun abandonSession(context: Context, sessionId: Int) {
        try {
            // Both exceptions are swallowed, as the session may already be gone or not belong to
            // this app.
            context.packageManager.packageInstaller.abandonSession(sessionId)
        } catch (_: SecurityException) {
        } catch (_: IllegalArgumentException) {
        }
    }

    private fun fail(error: OtaUpdateError) {
        // Sets the failure unconditionally, replacing whatever state is current.
        mutableState.value = OtaUpdateState.Failure(error)
    }

    private fun clientError(error: OtaClientError): OtaUpdateError = when (error) {
        // File I/O, size and hash problems map to FILE. Every other client error maps to NETWORK.
        OtaClientError.FILE_IO,
        OtaClientError.FILE_SIZE_MISMATCH,
        OtaClientError.FILE_HASH_MISMATCH,
        -> OtaUpdateError.FILE
        else -> OtaUpdateError.NETWORK
    }

    private fun manifestError(error: OtaManifestError): OtaUpdateError = when (error) {
        // Signature problems stay distinct from other manifest errors. DOWNGRADE never reaches
        // here, since fetchManifest handles it first.
        OtaManifestError.INVALID_SIGNATURE, OtaManifestError.WRONG_SIGNER -> OtaUpdateError.SIGNATURE
        OtaManifestError.INVALID_TRUST_CONFIGURATION -> OtaUpdateError.CONFIGURATION
        else -> OtaUpdateError.MANIFEST
    }

    private fun packageError(error: OtaPackageError): OtaUpdateError = when (error) {
        // Signer and signature problems map to SIGNATURE, file problems to FILE, and anything else
        // to PACKAGE.
        OtaPackageError.WRONG_SIGNER, OtaPackageError.SIGNATURE_VERIFICATION -> OtaUpdateError.SIGNATURE
        OtaPackageError.FILE_MISSING, OtaPackageError.FILE_SIZE, OtaPackageError.FILE_HASH -> OtaUpdateError.FILE
        else -> OtaUpdateError.PACKAGE
    }
}
