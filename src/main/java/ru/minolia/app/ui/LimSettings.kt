/*
 * Shows the settings section: a card with the app's name and tagline, then an update card driven
 * by the one OtaUpdateState that OtaUpdateStore holds. LimSettings collects that state and hands
 * it to UpdateState, which picks the texts and the single action for the current step. Each action
 * goes to one of the caller's four callbacks. The screen never changes the state itself, so any
 * progress comes back to it through the store. UpdateButton, Working and updateErrorText keep the
 * buttons, busy rows and error texts alike across the states.
 */
package ru.minolia.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.minolia.app.BuildConfig
import ru.minolia.app.R
import ru.minolia.app.update.OtaUpdateError
import ru.minolia.app.update.OtaUpdateState
import ru.minolia.app.update.OtaUpdateStore

@Composable
internal fun LimSettings(
    checkForUpdates: () -> Unit,
    downloadUpdate: () -> Unit,
    installUpdate: () -> Unit,
    openUnknownSourceSettings: () -> Unit,
) {
    // collectAsState without an initial value reads a StateFlow. It recomposes this screen on each
    // new emission, so the delegated val always holds the latest update state.
    val update by OtaUpdateStore.state.collectAsState()
    // The display name and VERSION_CODE fill the two arguments of apk_version_format, and the
    // finished string becomes the argument of update_current_version below.
    val version = stringResource(R.string.apk_version_format, displayVersionName(), BuildConfig.VERSION_CODE)

    LimScreen {
        SectionCard {
            Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            Text(stringResource(R.string.app_tagline), color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        SectionCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the title all the free width, which pushes the badge to the
                // right end of the row.
                Text(
                    stringResource(R.string.update_title),
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                )
                // The badge marks an update found and not yet installed.
                if (update is OtaUpdateState.Available || update is OtaUpdateState.Downloading ||
                    update is OtaUpdateState.Verifying || update is OtaUpdateState.Ready ||
                    update is OtaUpdateState.PermissionRequired
                ) {
                    Text(stringResource(R.string.update_ota_badge), color = MaterialTheme.colorScheme.primary, fontSize = 12.sp)
                }
            }
            Text(stringResource(R.string.update_current_version, version), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
            // The whole state is passed down, so each branch can read the data its variant
            // carries, such as the manifest, the byte count or the error.
            UpdateState(update, checkForUpdates, downloadUpdate, installUpdate, openUnknownSourceSettings)
        }
    }
}

@Composable
private fun UpdateState(
    state: OtaUpdateState,
    checkForUpdates: () -> Unit,
    downloadUpdate: () -> Unit,
    installUpdate: () -> Unit,
    openUnknownSourceSettings: () -> Unit,
) {
    // States with no data (Idle, Checking, Installed, Current) are matched by equality. The states
    // that carry data are matched by type, which lets their fields be read inside the branch.
    when (state) {
        OtaUpdateState.Idle -> UpdateButton(R.string.update_check_again, checkForUpdates)
        OtaUpdateState.Checking -> Working(stringResource(R.string.update_checking))
        is OtaUpdateState.Available -> {
            // versionName comes from the manifest the check found, so the user sees which version
            // a download would bring.
            Text(stringResource(R.string.update_available, state.manifest.versionName), fontWeight = FontWeight.SemiBold)
            Text(
                stringResource(R.string.update_download_consent),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp,
            )
            // Nothing is downloaded until this tap, which sits below the consent text.
            UpdateButton(R.string.update_download, downloadUpdate)
        }
        is OtaUpdateState.Downloading -> {
            // apkSize is at least one byte (OtaContract), so the share is always defined.
            val share = (state.downloadedBytes.toFloat() / state.manifest.apkSize).coerceIn(0f, 1f)
            // Worked number: 3_000_000 of 12_000_000 bytes gives a share of 0.25 and shows 25.
            // toInt truncates, so a share of 0.999 shows 99, and the clamp above caps the figure
            // at 100.
            Text(stringResource(R.string.update_downloading, (share * 100).toInt()))
            // The bar reads the same clamped share as the percentage text, so the two always
            // agree.
            LinearProgressIndicator(progress = { share }, modifier = Modifier.fillMaxWidth())
        }
        is OtaUpdateState.Verifying -> Working(stringResource(R.string.update_verifying))
        is OtaUpdateState.Ready -> {
            Text(stringResource(R.string.update_verified), fontWeight = FontWeight.SemiBold)
            Text(stringResource(R.string.update_install_notice), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
            UpdateButton(R.string.update_install, installUpdate)
        }
        is OtaUpdateState.PermissionRequired -> {
            Text(stringResource(R.string.update_permission_required))
            // This only opens the system setting. Leaving PermissionRequired depends on whatever
            // next updates the store.
            UpdateButton(R.string.update_allow_install, openUnknownSourceSettings)
        }
        // The confirmation is Android's own window; until it shows, the installer is being staged.
        is OtaUpdateState.Installing -> Working(
            stringResource(if (state.confirmationShown) R.string.update_waiting_for_android else R.string.update_preparing_installer),
        )
        // Installed is the one step with neither a button nor a spinner.
        OtaUpdateState.Installed -> Text(stringResource(R.string.update_installed))
        OtaUpdateState.Current -> {
            Text(stringResource(R.string.update_current))
            UpdateButton(R.string.update_check_again, checkForUpdates)
        }
        // A failure keeps no manifest, so a retry starts again from the check.
        is OtaUpdateState.Failure -> {
            Text(stringResource(updateErrorText(state.error)), color = MaterialTheme.colorScheme.error)
            // Retry is an outlined button, unlike the filled UpdateButton of the forward steps. It
            // calls checkForUpdates, just as Idle and Current do.
            OutlinedButton(onClick = checkForUpdates, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.update_retry))
            }
        }
    }
}

@Composable
private fun UpdateButton(label: Int, onClick: () -> Unit) {
    // Every update action fills the width and uses the shared filled colors, so only the label and
    // the callback differ.
    Button(onClick = onClick, modifier = Modifier.fillMaxWidth(), colors = limFilledButtonColors()) {
        Text(stringResource(label))
    }
}

@Composable
private fun Working(text: String) {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        // A small 20 dp spinner with a thin stroke sits beside the text, 12 dp apart, for each
        // step that has no action.
        CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
        Text(text)
    }
}

/**
 * The when is an expression without else, so it must name every OtaUpdateError value. A new value
 * fails to compile until it gets a text here.
 */
private fun updateErrorText(error: OtaUpdateError): Int = when (error) {
    OtaUpdateError.NETWORK -> R.string.update_error_network
    OtaUpdateError.MANIFEST -> R.string.update_error_manifest
    OtaUpdateError.SIGNATURE -> R.string.update_error_signature
    OtaUpdateError.FILE -> R.string.update_error_file
    OtaUpdateError.PACKAGE -> R.string.update_error_package
    OtaUpdateError.PERMISSION -> R.string.update_error_permission
    OtaUpdateError.INSTALLER -> R.string.update_error_installer
    OtaUpdateError.CANCELLED -> R.string.update_error_cancelled
    OtaUpdateError.CONFIGURATION -> R.string.update_error_configuration
}
