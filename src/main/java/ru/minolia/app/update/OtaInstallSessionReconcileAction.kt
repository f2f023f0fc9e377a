/*
 * Lists the four possible outcomes of reconciling a recorded OTA install session.
 */
package ru.minolia.app.update

internal enum class OtaInstallSessionReconcileAction {
    NONE,
    CLEAR_MISSING,
    ABANDON_UNCOMMITTED,
    KEEP_COMMITTED
}
