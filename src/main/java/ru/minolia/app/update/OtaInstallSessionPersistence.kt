/*
 * Stores at most one install-session record in private SharedPreferences, and every operation runs
 * under a single lock. Because of that lock, read-modify-write steps such as markCommitted cannot
 * interleave with saves or clears. Every write uses commit, which writes synchronously, and its
 * success flag is passed back to the caller.
 */
package ru.minolia.app.update

import android.content.Context

internal object OtaInstallSessionPersistence {
    private const val PREFERENCES_NAME = "lim_ota_install_session_v1"
    private const val KEY_SESSION_ID = "session_id"
    private const val KEY_TARGET_VERSION_CODE = "target_version_code"
    private const val KEY_COMMITTED = "committed"
    private const val INVALID_SESSION_ID = -1
    private val lock = Any()

    fun read(context: Context): OtaInstallSessionRecord? = synchronized(lock) {
        val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
        // All three keys must be present, so a partial record reads as no record.
        if (!preferences.contains(KEY_SESSION_ID) ||
            !preferences.contains(KEY_TARGET_VERSION_CODE) ||
            !preferences.contains(KEY_COMMITTED)
        ) {
            return null
        }
        val record = OtaInstallSessionRecord(
            sessionId = preferences.getInt(KEY_SESSION_ID, INVALID_SESSION_ID),
            targetVersionCode = preferences.getLong(KEY_TARGET_VERSION_CODE, 0L),
            committed = preferences.getBoolean(KEY_COMMITTED, false),
        )
        // A record with a nonpositive id or target version counts as corrupt: the stored data is
        // wiped and null is returned.
        if (record.sessionId <= 0 || record.targetVersionCode <= 0L) {
            preferences.edit().clear().commit()
            return null
        }
        record
    }

    fun save(context: Context, record: OtaInstallSessionRecord): Boolean = synchronized(lock) {
        // Refuses to persist a record that read would immediately discard as corrupt.
        if (record.sessionId <= 0 || record.targetVersionCode <= 0L) return false
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
            .edit()
            .putInt(KEY_SESSION_ID, record.sessionId)
            .putLong(KEY_TARGET_VERSION_CODE, record.targetVersionCode)
            .putBoolean(KEY_COMMITTED, record.committed)
            .commit()
    }

    fun markCommitted(context: Context, sessionId: Int): Boolean = synchronized(lock) {
        // The lock is reentrant, so the nested read and save calls run without deadlocking.
        val record = read(context) ?: return false
        if (record.sessionId != sessionId) return false
        save(context, record.copy(committed = true))
    }

    fun clearMatching(context: Context, sessionId: Int): Boolean = synchronized(lock) {
        // Nothing stored counts as already cleared and returns true. A different stored session
        // returns false and is left untouched.
        val record = read(context) ?: return true
        if (record.sessionId != sessionId) return false
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
            .edit()
            .clear()
            .commit()
    }

    fun clear(context: Context): Boolean = synchronized(lock) {
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
            .edit()
            .clear()
            .commit()
    }
}
