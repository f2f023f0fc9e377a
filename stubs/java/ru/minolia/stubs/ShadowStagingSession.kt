// Stands in for the device's package installer session, which Robolectric's session shadow only
// half plays: setStagingProgress reaches a null binder there, and commit reports success at once
// through a broadcast without a status. Here the installer keeps the progress the app reported
// while copying the APK in, and commit hands it the app's status receiver: what the installer then
// reports through it (the user's confirmation, success, an abort) is the test's part.
package ru.minolia.stubs

import android.content.IntentSender
import android.content.pm.PackageInstaller
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPackageInstaller

@Implements(PackageInstaller.Session::class)
class ShadowStagingSession : ShadowPackageInstaller.ShadowSession() {
    var stagingProgress = 0f
        private set

    var statusReceiver: IntentSender? = null
        private set

    @Implementation
    fun setStagingProgress(progress: Float) {
        stagingProgress = progress
    }

    @Implementation
    public override fun commit(statusReceiver: IntentSender) {
        this.statusReceiver = statusReceiver
    }
}
