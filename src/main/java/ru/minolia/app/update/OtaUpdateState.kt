/*
 * Models each stage of an update as a closed set of states, so a `when` over them must handle
 * every case. The states from Available through PermissionRequired carry the manifest, so later
 * steps keep the chosen release.
 */
package ru.minolia.app.update

sealed interface OtaUpdateState {
    data object Idle : OtaUpdateState
    data object Checking : OtaUpdateState
    data class Available(
        val manifest: OtaManifest,
    ) : OtaUpdateState
    data class Downloading(
        val manifest: OtaManifest,
        val downloadedBytes: Long,
    ) : OtaUpdateState
    data class Verifying(
        val manifest: OtaManifest,
    ) : OtaUpdateState
    data class Ready(
        val manifest: OtaManifest,
    ) : OtaUpdateState
    data class PermissionRequired(
        val manifest: OtaManifest,
    ) : OtaUpdateState
    /**
     * Keeps only the target version code instead of the manifest, and sessionId may be null.
     */
    data class Installing(
        val targetVersionCode: Long,
        val sessionId: Int?,
        val confirmationShown: Boolean,
    ) : OtaUpdateState
    data object Installed : OtaUpdateState
    data object Current : OtaUpdateState
    data class Failure(
        val error: OtaUpdateError,
    ) : OtaUpdateState
}
