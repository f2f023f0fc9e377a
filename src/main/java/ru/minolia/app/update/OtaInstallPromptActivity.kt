/*
 * Activity with no UI that asks OtaUpdateStore to install from the notification, then brings
 * MainActivity forward and closes itself.
 */
package ru.minolia.app.update

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import ru.minolia.app.MainActivity

internal class OtaInstallPromptActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This runs only on first creation, so a recreated instance does not start the install a
        // second time.
        if (savedInstanceState == null) {
            OtaUpdateStore.initialize(applicationContext)
            OtaUpdateStore.installFromNotification()
            try {
                startActivity(
                    Intent(this, MainActivity::class.java)
                        .addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK or
                                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                                Intent.FLAG_ACTIVITY_SINGLE_TOP,
                        ),
                )
            } catch (_: RuntimeException) {
                // Opening the main screen is best-effort.
            }
        }
        // finish runs on every path, including recreation.
        finish()
    }
}
