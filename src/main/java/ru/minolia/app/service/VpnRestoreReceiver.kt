/*
 * Restores the VPN after boot or a package update. It ignores other actions, then checks that the
 * user left the VPN connected and that VpnService.prepare asks for no consent. Only then does it
 * start the service in the foreground with the restore action.
 */
package ru.minolia.app.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.util.Log
import androidx.core.content.ContextCompat
import ru.minolia.app.core.VpnAutoConnectStore

/**
 * Restarts the VPN foreground service after boot or an app update when the user
 * left the VPN connected and VPN consent is still granted.
 */
class VpnRestoreReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        if (
            action != Intent.ACTION_BOOT_COMPLETED &&
            action != Intent.ACTION_MY_PACKAGE_REPLACED
        ) return

        if (!VpnAutoConnectStore.userWantsConnected(context)) return
        val prepareIntent = try {
            // A non-null intent means consent is missing. A broadcast receiver cannot show that
            // dialog, so it gives up, as it also does when prepare throws.
            VpnService.prepare(context)
        } catch (_: RuntimeException) {
            return
        }
        if (prepareIntent != null) return

        try {
            ContextCompat.startForegroundService(
                context,
                Intent(context, MinoLiaService::class.java)
                    .setAction("ru.minolia.app.action.RESTORE"),
            )
        } catch (error: RuntimeException) {
            // Only the exception class name is logged, and no retry follows.
            Log.e(TAG, "VPN restore start rejected: ${error.javaClass.simpleName}")
        }
    }

    private companion object {
        const val TAG = "MinoLiaRestore"
    }
}
