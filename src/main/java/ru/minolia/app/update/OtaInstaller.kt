/*
 * Stages a downloaded APK into a PackageInstaller session for this app and commits it, and the
 * outcome arrives later as a broadcast to OtaInstallStatusReceiver. stageAndCommit refuses to
 * start while a session record is already persisted. Otherwise it saves an uncommitted record,
 * copies the file while checking its length against the manifest, commits, and then marks the
 * record committed. A failure before the commit abandons the installer session and clears the
 * matching record in the finally block.
 */
package ru.minolia.app.update

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import java.io.File
import java.io.IOException

internal object OtaInstaller {
    private const val BASE_APK_NAME = "base.apk"
    private const val COPY_BUFFER_BYTES = 64 * 1024

    fun stageAndCommit(context: Context, candidate: File, manifest: OtaManifest): OtaInstallerResult {
        val packageManager = context.packageManager
        if (!packageManager.canRequestPackageInstalls()) {
            return OtaInstallerResult.PermissionRequired
        }

        // Any persisted record, committed or not, blocks a new session and is returned to the
        // caller.
        val existingSession = OtaInstallSessionPersistence.read(context)
        if (existingSession != null) {
            return OtaInstallerResult.AlreadyActive(existingSession)
        }

        val packageInstaller = packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
            setAppPackageName(context.packageName)
            setSize(manifest.apkSize)
            if (Build.VERSION.SDK_INT >= 31) {
                // Forces the confirmation prompt, which reaches the receiver as
                // STATUS_PENDING_USER_ACTION.
                setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED)
            }
            if (Build.VERSION.SDK_INT >= 33) {
                setPackageSource(PackageInstaller.PACKAGE_SOURCE_DOWNLOADED_FILE)
            }
        }

        var sessionId = PackageInstaller.SessionInfo.INVALID_ID
        var committed = false
        try {
            sessionId = packageInstaller.createSession(params)
            val pendingSession = OtaInstallSessionRecord(
                sessionId = sessionId,
                targetVersionCode = manifest.versionCode,
                committed = false
            )
            // The record is saved before any bytes are written, so the session id is kept if
            // staging is cut off. If saving fails, the finally block abandons the session.
            if (!OtaInstallSessionPersistence.save(context, pendingSession)) {
                return OtaInstallerResult.Failed
            }
            packageInstaller.openSession(sessionId).use { session ->
                val copied = candidate.inputStream().buffered().use { input ->
                    session.openWrite(BASE_APK_NAME, 0, manifest.apkSize).use { output ->
                        val buffer = ByteArray(COPY_BUFFER_BYTES)
                        var total = 0L
                        while (true) {
                            val read = input.read(buffer)
                            if (read == -1) break
                            total += read.toLong()
                            // The copy stops once the file passes the declared size. For example,
                            // with apkSize 100000, the second 65536-byte read brings the total to
                            // 131072 and returns false before writing.
                            if (total > manifest.apkSize) return@use false
                            output.write(buffer, 0, read)
                            session.setStagingProgress(
                                (total.toDouble() / manifest.apkSize).coerceIn(0.0, 1.0).toFloat()
                            )
                        }
                        buffer.fill(0)
                        // A short file is rejected too, so only exact-size copies are fsynced and
                        // committed.
                        if (total != manifest.apkSize) return@use false
                        session.fsync(output)
                        true
                    }
                }
                if (!copied) {
                    return OtaInstallerResult.Failed
                }
                session.commit(statusCallback(context, sessionId).intentSender)
                // Set right after commit so that the finally block no longer abandons the session.
                committed = true
                OtaInstallSessionPersistence.markCommitted(context, sessionId)
                return OtaInstallerResult.Started(sessionId)
            }
        } catch (e: IOException) {
            return OtaInstallerResult.Failed
        } catch (e: SecurityException) {
            return OtaInstallerResult.Failed
        } catch (e: IllegalArgumentException) {
            return OtaInstallerResult.Failed
        } catch (e: IllegalStateException) {
            return OtaInstallerResult.Failed
        } finally {
            // A session that was never committed is abandoned and forgotten.
            if (!committed && sessionId != PackageInstaller.SessionInfo.INVALID_ID) {
                // Abandon errors are swallowed so that clearing the stored record still runs.
                try {
                    packageInstaller.abandonSession(sessionId)
                } catch (e: SecurityException) {
                } catch (e: IllegalArgumentException) {
                }
                OtaInstallSessionPersistence.clearMatching(context, sessionId)
            }
        }
    }

    fun statusAction(context: Context): String = "${context.packageName}.OTA_INSTALL_STATUS"

    /**
     * Using the session id as the request code keeps one PendingIntent per session. FLAG_MUTABLE
     * lets the installer fill in the status extras.
     */
    private fun statusCallback(context: Context, sessionId: Int): PendingIntent =
        PendingIntent.getBroadcast(
            context,
            sessionId,
            Intent(context, OtaInstallStatusReceiver::class.java).setAction(statusAction(context)),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        )
}
