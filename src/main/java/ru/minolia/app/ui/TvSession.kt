/*
 * Allows one auto-connect attempt per process: only the first markAutoConnectAttempt call returns
 * true.
 */
package ru.minolia.app.ui

object TvSession {
    private var autoConnectTried = false

    fun markAutoConnectAttempt(): Boolean = synchronized(this) {
        if (autoConnectTried) return false
        autoConnectTried = true
        true
    }
}
