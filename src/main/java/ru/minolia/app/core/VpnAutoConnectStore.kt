/*
 * Persists one flag recording whether the user wants the VPN connected, in private shared
 * preferences reached through the application context. Both accessors swallow RuntimeException, so
 * a failing store reads as false and a failed write is silently dropped.
 */
package ru.minolia.app.core

import android.content.Context
import android.content.SharedPreferences

object VpnAutoConnectStore {
    private const val PREFERENCES_NAME = "lim_vpn_autoconnect"
    private const val KEY_USER_WANTS_CONNECTED = "user_wants_connected"

    fun userWantsConnected(context: Context): Boolean =
        try {
            preferences(context).getBoolean(KEY_USER_WANTS_CONNECTED, false)
        } catch (e: RuntimeException) {
            false
        }

    fun setUserWantsConnected(
        context: Context,
        wantsConnected: Boolean,
    ) {
        try {
            preferences(context).edit().putBoolean(
                KEY_USER_WANTS_CONNECTED,
                wantsConnected,
            ).apply()
        } catch (e: RuntimeException) {
        }
    }

    private fun preferences(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(
            PREFERENCES_NAME,
            Context.MODE_PRIVATE,
        )
}
