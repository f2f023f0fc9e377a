/*
 * Records one installer session's id, target version code and commit state.
 */
package ru.minolia.app.update

internal data class OtaInstallSessionRecord(
    val sessionId: Int,
    val targetVersionCode: Long,
    val committed: Boolean
)
