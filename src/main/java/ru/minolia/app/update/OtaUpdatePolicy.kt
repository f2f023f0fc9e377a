/*
 * Pure decision rules that map an OtaTrigger to network, download and post-verification behaviour.
 * Nothing is stored, so callers may invoke them in any order.
 */
package ru.minolia.app.update

object OtaUpdatePolicy {
    /**
     * Twelve hours: 12 * 60 * 60 * 1000 = 43,200,000 ms.
     */
    const val AUTOMATIC_CHECK_INTERVAL_MILLIS: Long = 12 * 60 * 60 * 1_000L

    fun requiresUnmeteredNetwork(trigger: OtaTrigger): Boolean = trigger == OtaTrigger.AUTOMATIC

    fun acceptsNetwork(
        trigger: OtaTrigger,
        networkUnmetered: Boolean,
    ): Boolean = networkUnmetered || !requiresUnmeteredNetwork(trigger)

    /**
     * A missing, non-positive or future last-check time counts as due, so a clock moved backwards
     * still triggers a check.
     */
    fun shouldRunAutomaticCheck(
        nowMillis: Long,
        lastCheckMillis: Long?,
    ): Boolean =
        lastCheckMillis == null ||
            lastCheckMillis <= 0L ||
            nowMillis < lastCheckMillis ||
            nowMillis - lastCheckMillis >= AUTOMATIC_CHECK_INTERVAL_MILLIS

    /**
     * Automatic and check-only runs download only on unmetered networks, while explicit download
     * or install requests always proceed.
     */
    fun downloadAfterManifest(
        trigger: OtaTrigger,
        networkUnmetered: Boolean,
    ): Boolean =
        when (trigger) {
            OtaTrigger.AUTOMATIC, OtaTrigger.USER_CHECK -> networkUnmetered
            OtaTrigger.USER_DOWNLOAD, OtaTrigger.USER_INSTALL -> true
        }

    fun afterVerified(trigger: OtaTrigger): OtaVerifiedAction =
        when (trigger) {
            OtaTrigger.AUTOMATIC -> OtaVerifiedAction.NOTIFY_READY
            OtaTrigger.USER_CHECK, OtaTrigger.USER_DOWNLOAD -> OtaVerifiedAction.SHOW_READY
            OtaTrigger.USER_INSTALL -> OtaVerifiedAction.STAGE_INSTALL
        }

    fun silentOnNetworkUnavailable(trigger: OtaTrigger): Boolean =
        trigger == OtaTrigger.AUTOMATIC
}
