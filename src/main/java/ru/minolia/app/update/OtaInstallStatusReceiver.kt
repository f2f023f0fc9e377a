/*
 * Receives PackageInstaller status broadcasts for OTA sessions and forwards each one to
 * OtaUpdateStore. Broadcasts with a foreign action, no status extra or no session id are ignored.
 * A pending-user-action status hands over the confirmation intent, and every other status goes to
 * the generic result handler.
 */
package ru.minolia.app.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.os.Parcelable

internal class OtaInstallStatusReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != OtaInstaller.statusAction(context)) {
            return
        }
        val status = if (intent.hasExtra(PackageInstaller.EXTRA_STATUS)) {
            intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        } else {
            // Without EXTRA_STATUS there is nothing to report, so the broadcast is dropped rather
            // than treated as STATUS_FAILURE.
            return
        }
        val sessionId = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, PackageInstaller.SessionInfo.INVALID_ID)
        if (sessionId == PackageInstaller.SessionInfo.INVALID_ID) {
            return
        }
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // API 33 added the typed getParcelableExtra, so older releases need the deprecated
            // form plus a safe cast.
            val confirmationIntent = if (Build.VERSION.SDK_INT >= 33) {
                intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
            } else {
                @Suppress("DEPRECATION")
                intent.getParcelableExtra<Parcelable>(Intent.EXTRA_INTENT) as? Intent
            }
            // A pending status with no confirmation intent cannot be shown to the user, so it is
            // reported as malformed.
            if (confirmationIntent == null) {
                OtaUpdateStore.onInstallerCallbackMalformed(context, sessionId)
            } else {
                OtaUpdateStore.onInstallerPendingUserAction(context, sessionId, confirmationIntent)
            }
            return
        }
        OtaUpdateStore.onInstallerResult(context, sessionId, status)
    }
}
