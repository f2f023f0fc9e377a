/*
 * Four outcomes of an install attempt: started with a session id, an existing session record,
 * permission needed, or failure.
 */
package ru.minolia.app.update

internal sealed interface OtaInstallerResult {
    data class Started(val sessionId: Int) : OtaInstallerResult

    data class AlreadyActive(val session: OtaInstallSessionRecord) : OtaInstallerResult

    data object PermissionRequired : OtaInstallerResult

    data object Failed : OtaInstallerResult
}
