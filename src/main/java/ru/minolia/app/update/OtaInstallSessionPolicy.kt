/*
 * Pure decision rules for install sessions that take plain values and touch no storage.
 */
package ru.minolia.app.update

internal object OtaInstallSessionPolicy {
    /**
     * A callback is accepted only for a stored, valid record whose id matches it.
     */
    fun acceptsCallback(record: OtaInstallSessionRecord?, callbackSessionId: Int): Boolean =
        record != null &&
            record.sessionId > 0 &&
            record.targetVersionCode > 0L &&
            callbackSessionId == record.sessionId

    /**
     * Cases are tried in order: with no record there is nothing to do; a vanished system session
     * clears the record; a committed session for the matching package is kept; anything else is
     * abandoned.
     */
    fun reconcile(
        record: OtaInstallSessionRecord?,
        systemSessionExists: Boolean,
        systemSessionCommitted: Boolean,
        packageMatches: Boolean,
    ): OtaInstallSessionReconcileAction = when {
        record == null -> OtaInstallSessionReconcileAction.NONE
        !systemSessionExists -> OtaInstallSessionReconcileAction.CLEAR_MISSING
        packageMatches && systemSessionCommitted -> OtaInstallSessionReconcileAction.KEEP_COMMITTED
        else -> OtaInstallSessionReconcileAction.ABANDON_UNCOMMITTED
    }
}
