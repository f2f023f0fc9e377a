/*
 * Next steps chosen by OtaUpdatePolicy.afterVerified, one for each trigger group.
 */
package ru.minolia.app.update

enum class OtaVerifiedAction {
    SHOW_READY,
    NOTIFY_READY,
    STAGE_INSTALL,
}
