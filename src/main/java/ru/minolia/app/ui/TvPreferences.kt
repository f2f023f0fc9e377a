/*
 * Keeps the TV auto-connect setting in the private preferences file lim_tv.
 */
package ru.minolia.app.ui

import android.content.Context

object TvPreferences {
    private const val FILE = "lim_tv"
    private const val AUTO_CONNECT = "auto_connect"

    /**
     * Returns true when the setting has never been saved.
     */
    fun autoConnect(context: Context): Boolean =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getBoolean(AUTO_CONNECT, true)

    fun setAutoConnect(context: Context, enabled: Boolean) {
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putBoolean(AUTO_CONNECT, enabled).apply()
    }
}
