/*
 * Draws the phone home screen in Compose. LimHome collects the status, profile, routing and
 * telemetry flows and from them picks the title, what the power button does and which cards
 * appear. Every effect leaves through the lambdas it receives: import, connect, disconnect,
 * forget, set mode and show details. The cards keep only local input state, such as typed text,
 * error ids and dialog flags. The idle test (DISCONNECTED or ERROR) is computed once and passed
 * down, so the power button, the forget action and the mode selector agree on when no session is
 * running. Connection codes are parsed and manual fields validated here, before any config reaches
 * importProfile.
 */
package ru.minolia.app.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import androidx.annotation.StringRes
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.minolia.app.R
import ru.minolia.app.core.ClipboardCodePolicy
import ru.minolia.app.core.ConnectionCodeError
import ru.minolia.app.core.ConnectionCodeParseResult
import ru.minolia.app.core.ConnectionCodeParser
import ru.minolia.app.core.RoutingSettingsStore
import ru.minolia.app.core.TelemetryPathRole
import ru.minolia.app.core.VpnConfigError
import ru.minolia.app.core.VpnConfigValidator
import ru.minolia.app.core.VpnConnectionState
import ru.minolia.app.core.VpnLaunchConfig
import ru.minolia.app.core.VpnProfileStore
import ru.minolia.app.core.VpnProfileStoreOperation
import ru.minolia.app.core.VpnProfileStoreState
import ru.minolia.app.core.VpnProfileSummary
import ru.minolia.app.core.VpnRoutingMode
import ru.minolia.app.core.VpnStatus
import ru.minolia.app.core.VpnStatusStore
import ru.minolia.app.core.VpnTelemetry
import ru.minolia.app.core.VpnTelemetryStore
import ru.minolia.app.core.connectionFailureCode
import ru.minolia.app.core.connectionFailureReport

/**
 * Each lambda is stored once in an object, so every use passes the same instance.
 */
private object HomeLambdas {
    internal val strictModeIcon: @Composable () -> Unit = { }

    internal val autoModeIcon: @Composable () -> Unit = { }

    // Power symbol: an open ring with a vertical bar through the gap at the top
    internal val buttonIconWithCanvas: @Composable RowScope.() -> Unit = { Canvas(modifier = Modifier.size(54.dp)) { val stroke = 4.dp.toPx()
        // Angles run clockwise from 3 o'clock, so the arc goes from -48° to 228°, leaving an
        // 84° gap centred on 270°, straight up. The box spans 0.14–0.86 wide and 0.18–0.90
        // high, which centres the ring horizontally.
        drawArc(
            color = Color.White,
            startAngle = -48f,
            sweepAngle = 276f,
            useCenter = false,
            topLeft = Offset(size.width * 0.14f, size.height * 0.18f),
            size = Size(size.width * 0.72f, size.height * 0.72f),
            style = Stroke(width = stroke, cap = StrokeCap.Round),
        )
        // x at half width matches the ring's centre. The bar runs from 0.05, above the ring's
        // top at 0.18, down to 0.48, just short of its centre at 0.54.
        drawLine(
            color = Color.White,
            start = Offset(size.width / 2, size.height * 0.05f),
            end = Offset(size.width / 2, size.height * 0.48f),
            strokeWidth = stroke,
            cap = StrokeCap.Round,
        ) } }

    /**
     * Holds the same text as failureDetailsButtonLabel. ConnectionCard uses this one and
     * FailureCard the other.
     */
    internal val connectionDetailsButtonLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.home_details)) }

    internal val failureDetailsButtonLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.home_details)) }
}

/**
 * setMode's Boolean result is not read on this screen; a failed save shows through
 * RoutingSettingsStore's persistenceFailed instead. importProfile gets the pasted or typed code
 * text, or null for a manual profile.
 */
@Composable
internal fun LimHome(
    importProfile: (VpnLaunchConfig, String?) -> Unit,
    connect: () -> Unit,
    disconnect: () -> Unit,
    forgetProfile: () -> Unit,
    setMode: (VpnRoutingMode) -> Boolean,
    onShowDetails: () -> Unit,
) {
    // Each collectAsState subscribes while LimHome is in composition and recomposes it on every
    // new value of its flow.
    val status by VpnStatusStore.status.collectAsState()
    val profileState by VpnProfileStore.state.collectAsState()
    val routing by RoutingSettingsStore.state.collectAsState()
    val telemetry by VpnTelemetryStore.telemetry.collectAsState()
    // The same idle test as the TV home screen: only DISCONNECTED and ERROR connect on a tap.
    val idle = status.state == VpnConnectionState.DISCONNECTED ||
        status.state == VpnConnectionState.ERROR
    // Null while the store is Empty or Loading. During a save or after a failure it is the earlier
    // profile, so the power button keeps working.
    val profile = profileSummary(profileState)
    // Opened by "add profile" or "replace"; an import closes it again.
    var addingProfile by remember { mutableStateOf(false) }

    // Only CONNECTED and RECONNECTING have their own title and subtitle. CONNECTING, STOPPING,
    // ERROR and DISCONNECTED share the default pair.
    val (title, subtitle) = when (status.state) {
        VpnConnectionState.CONNECTED -> R.string.home_title_connected to R.string.home_subtitle_connected
        VpnConnectionState.RECONNECTING -> R.string.home_title_reconnecting to R.string.home_subtitle_reconnecting
        else -> R.string.home_title to R.string.home_subtitle
    }

    LimScreen {
        Text(stringResource(title), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        Text(stringResource(subtitle), color = MaterialTheme.colorScheme.onSurfaceVariant)
        // profile != null is the enable test, so a profile that is being saved still counts
        // through its previous summary.
        PowerButton(status, idle, profile != null, connect, disconnect)

        // The failure card appears only in ERROR, so it vanishes as soon as a new connect moves
        // the status on.
        if (status.state == VpnConnectionState.ERROR) {
            FailureCard(status, onShowDetails)
        }
        // Telemetry is drawn only while CONNECTED. A value still in the store during RECONNECTING
        // or STOPPING is not shown.
        telemetry?.takeIf { status.state == VpnConnectionState.CONNECTED }?.let {
            ConnectionCard(it, onShowDetails)
        }

        // The no-key hint shows only when the store is Empty and the add form is closed. Its
        // button opens the form, which hides the hint.
        if (profileState == VpnProfileStoreState.Empty && !addingProfile) {
            SectionCard {
                Text(stringResource(R.string.home_hint_no_key))
                Button(
                    onClick = { addingProfile = true },
                    modifier = Modifier.fillMaxWidth(),
                    colors = limFilledButtonColors(),
                ) { Text(stringResource(R.string.home_add_profile)) }
            }
        }
        // The profile card also shows in Loading, Saving and Failure, where it carries the status
        // line even before a profile is known.
        if (profileState != VpnProfileStoreState.Empty) {
            ProfileCard(profileState, profile, idle, forgetProfile) { addingProfile = true }
        }
        // Both import routes show together. ConnectionCodeCard closes through onClose and
        // ManualProfileCard through onSaved, and each sets addingProfile back to false.
        if (addingProfile) {
            ConnectionCodeCard(
                importProfile = importProfile,
                replacing = profile != null,
                onClose = { addingProfile = false },
            )
            ManualProfileCard(importProfile) { addingProfile = false }
        }

        // The selector is locked unless idle, and persistenceFailed turns on its save-failed line.
        ModeCard(routing.settings.mode, idle, routing.persistenceFailed, setMode)
    }
}

/** The profile to show: the saved one, or during a save or after a failure the one held before. */
private fun profileSummary(state: VpnProfileStoreState): VpnProfileSummary? = when (state) {
    is VpnProfileStoreState.Ready -> state.summary
    is VpnProfileStoreState.Saving -> state.previous
    is VpnProfileStoreState.Failure -> state.previous
    // Empty has no profile and Loading does not know one yet, so both give null and the power
    // button stays disabled while idle.
    VpnProfileStoreState.Empty, VpnProfileStoreState.Loading -> null
}

@Composable
private fun PowerButton(
    status: VpnStatus,
    idle: Boolean,
    hasProfile: Boolean,
    connect: () -> Unit,
    disconnect: () -> Unit,
) {
    // Any state outside DISCONNECTED and ERROR disconnects, so a tap while connecting cancels.
    val description = stringResource(
        when {
            // Example: CONNECTING is neither idle nor CONNECTED, so the spoken label is
            // home_cancel while a click disconnects.
            idle -> R.string.connect
            status.state == VpnConnectionState.CONNECTED -> R.string.disconnect
            else -> R.string.home_cancel
        },
    )
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Without a profile there is nothing to connect with; a running session can still stop.
        Button(
            onClick = { if (idle) connect() else disconnect() },
            modifier = Modifier
                .size(132.dp)
                .semantics { contentDescription = description },
            enabled = hasProfile || !idle,
            shape = CircleShape,
            colors = if (idle) {
                // Filled colours mark the connect action. Every non-idle state uses the muted
                // surfaceVariant container.
                limFilledButtonColors()
            } else {
                ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
            },
            content = HomeLambdas.buttonIconWithCanvas,
        )
        // Only RECONNECTING builds its label from the whole status through statusText. Every other
        // state has a fixed label.
        Text(
            when (status.state) {
                VpnConnectionState.DISCONNECTED -> stringResource(R.string.home_disconnected_label)
                VpnConnectionState.CONNECTING -> stringResource(R.string.home_connecting_label)
                VpnConnectionState.RECONNECTING -> statusText(status)
                VpnConnectionState.CONNECTED -> stringResource(R.string.home_connected_label)
                VpnConnectionState.STOPPING -> stringResource(R.string.home_stopping)
                VpnConnectionState.ERROR -> stringResource(R.string.home_error_label)
            },
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // The ready hint needs both a profile and DISCONNECTED. In ERROR the failure card shows
        // instead.
        if (status.state == VpnConnectionState.DISCONNECTED && hasProfile) {
            Text(stringResource(R.string.home_hint_ready), color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

@Composable
private fun FailureCard(status: VpnStatus, onShowDetails: () -> Unit) {
    // Read during composition, because a CompositionLocal cannot be read inside the click handler.
    val context = LocalContext.current
    // A status in ERROR may carry no failure. Then the card shows only the status line and the
    // details button.
    val failure = status.failure
    // Null until the copy button is used; a new status starts without the old result.
    var copied by remember(status) { mutableStateOf<Boolean?>(null) }
    SectionCard {
        Text(statusText(status), color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.SemiBold)
        if (failure != null) {
            // connectionFailureCode gives the short code shown here, and the same code labels the
            // clipboard entry.
            Text(stringResource(R.string.failure_diagnostic_code, connectionFailureCode(failure)))
            Text(
                stringResource(R.string.failure_diagnostic_hint),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp,
            )
            // The report is built only on click, from the failure, the app's version name, the
            // Android release and the device model.
            OutlinedButton(onClick = {
                val report = connectionFailureReport(
                    failure,
                    displayVersionName(),
                    Build.VERSION.RELEASE,
                    Build.MODEL,
                )
                copied = copyToClipboard(context, connectionFailureCode(failure), report)
            }) { Text(stringResource(R.string.failure_diagnostic_copy)) }
            // Shows the outcome of the last copy: true gives the muted confirmation, false the
            // error line.
            copied?.let {
                Text(
                    stringResource(if (it) R.string.failure_diagnostic_copied else R.string.failure_diagnostic_copy_failed),
                    color = if (it) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.error,
                    fontSize = 13.sp,
                )
            }
        }
        TextButton(onClick = onShowDetails, content = HomeLambdas.failureDetailsButtonLabel)
    }
}

/**
 * True only when a ClipboardManager exists and setPrimaryClip does not throw. A missing manager
 * gives false without any exception. label names the clip, and text is what gets pasted.
 */
private fun copyToClipboard(context: Context, label: String, text: String): Boolean = try {
    val clipboard = context.getSystemService(ClipboardManager::class.java)
    clipboard?.setPrimaryClip(ClipData.newPlainText(label, text))
    clipboard != null
} catch (_: RuntimeException) {
    false
}

@Composable
private fun ConnectionCard(telemetry: VpnTelemetry, onShowDetails: () -> Unit) {
    val context = LocalContext.current
    // With no session in the snapshot the list is empty, and the transport row then shows the
    // waiting text.
    val paths = telemetry.snapshot.session?.physicalPaths.orEmpty()
    // The PRIMARY path names the transport. Without one, the first path listed stands in.
    val primary = paths.firstOrNull { it.role == TelemetryPathRole.PRIMARY } ?: paths.firstOrNull()
    SectionCard {
        Text(stringResource(R.string.home_connection), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        ValueRow(
            stringResource(R.string.home_transport),
            primary?.let { transportLabel(it.transport) } ?: stringResource(R.string.telemetry_value_waiting),
        )
        ValueRow(
            stringResource(R.string.home_download_rate),
            rateText(context, telemetry.pathRates.values.sumOf { it.downlinkBytesPerSecond }),
        )
        ValueRow(
            stringResource(R.string.home_upload_rate),
            rateText(context, telemetry.pathRates.values.sumOf { it.uplinkBytesPerSecond }),
        )
        TextButton(onClick = onShowDetails, content = HomeLambdas.connectionDetailsButtonLabel)
    }
}

@Composable
private fun ProfileCard(
    state: VpnProfileStoreState,
    profile: VpnProfileSummary?,
    idle: Boolean,
    forgetProfile: () -> Unit,
    onReplace: () -> Unit,
) {
    // confirming opens the forget dialog. refused shows the in-use line after a forget tap made
    // while not idle.
    var confirming by remember { mutableStateOf(false) }
    var refused by remember { mutableStateOf(false) }
    SectionCard {
        // The status line comes first and shows whether or not a profile is known.
        when (state) {
            VpnProfileStoreState.Loading -> Text(stringResource(R.string.profile_loading))
            is VpnProfileStoreState.Saving -> Text(stringResource(R.string.profile_saving))
            is VpnProfileStoreState.Failure -> Text(
                stringResource(
                    when (state.operation) {
                        VpnProfileStoreOperation.LOAD -> R.string.profile_error_load
                        VpnProfileStoreOperation.SAVE -> R.string.profile_error_save
                        VpnProfileStoreOperation.FORGET -> R.string.profile_error_forget
                    },
                ),
                color = MaterialTheme.colorScheme.error,
            )
            VpnProfileStoreState.Empty, is VpnProfileStoreState.Ready -> Unit
        }
        // Without a profile the card ends after its status line, so Loading shows only its loading
        // text and a failed first load only its error.
        if (profile == null) return@SectionCard
        Text(stringResource(R.string.profile_ready), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        ValueRow(stringResource(R.string.profile_server), profile.serverAddress)
        ValueRow(stringResource(R.string.profile_device), profile.maskedDeviceId)
        ValueRow(
            stringResource(R.string.profile_access),
            stringResource(
                if (profile.allowPrivateEgress) {
                    R.string.profile_access_internet_and_lan
                } else {
                    R.string.profile_access_internet_only
                },
            ),
        )
        Text(
            stringResource(R.string.profile_server_enforcement_hint),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
        )
        Text(
            stringResource(R.string.profile_verified_locally),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
        )
        // Replace only opens the add form through onReplace. The stored profile stays until an
        // import or a forget changes it.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(onClick = onReplace) { Text(stringResource(R.string.connection_code_replace)) }
            // A profile in use is never forgotten: the running session would lose its key.
            TextButton(onClick = {
                refused = !idle
                confirming = idle
            }) { Text(stringResource(R.string.profile_forget), color = MaterialTheme.colorScheme.error) }
        }
        if (refused) {
            Text(stringResource(R.string.profile_in_use), color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
        }
    }
    // The dialog sits outside SectionCard and stays open across recompositions while confirming is
    // true.
    if (confirming) {
        AlertDialog(
            onDismissRequest = { confirming = false },
            title = { Text(stringResource(R.string.profile_forget_confirm_title)) },
            text = { Text(stringResource(R.string.profile_forget_confirm_body)) },
            confirmButton = {
                TextButton(onClick = {
                    confirming = false
                    // The status may have left idle while the dialog was open.
                    refused = !idle
                    if (idle) forgetProfile()
                }) { Text(stringResource(R.string.profile_forget), color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = {
                TextButton(onClick = { confirming = false }) { Text(stringResource(R.string.home_cancel)) }
            },
        )
    }
}

@Composable
private fun ConnectionCodeCard(
    importProfile: (VpnLaunchConfig, String?) -> Unit,
    replacing: Boolean,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    var code by remember { mutableStateOf("") }
    // Holds a string resource id rather than text, so the message is resolved in the current
    // locale when drawn.
    var error by remember { mutableStateOf<Int?>(null) }
    // The text goes along with the config, so MainActivity can clear the clipboard if it still
    // holds exactly this code, whether it was pasted by the button or by the keyboard.
    fun submit(text: String) {
        // On success the field and error reset before the form closes. On failure the form stays
        // open and shows the mapped message.
        when (val result = ConnectionCodeParser.parse(text)) {
            is ConnectionCodeParseResult.Success -> {
                importProfile(result.config, text)
                code = ""
                error = null
                onClose()
            }
            is ConnectionCodeParseResult.Failure -> error = connectionCodeErrorText(result.error)
        }
    }
    SectionCard {
        Text(stringResource(R.string.connection_code_title), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        Text(stringResource(R.string.connection_code_step))
        Text(stringResource(R.string.connection_code_description), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
        // Any edit clears the error, so a stale message never sits under changed text.
        OutlinedTextField(
            value = code,
            onValueChange = {
                code = it
                error = null
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.connection_code_label)) },
            placeholder = { Text(stringResource(R.string.connection_code_placeholder)) },
            isError = error != null,
            singleLine = true,
        )
        error?.let { Text(stringResource(it), color = MaterialTheme.colorScheme.error, fontSize = 13.sp) }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Paste submits the clipboard text directly without copying it into the field, so a
            // failed paste leaves the typed text as it was.
            OutlinedButton(onClick = {
                when (val clip = readClipboardCode(context)) {
                    ClipboardCodeReadResult.Empty -> error = R.string.connection_code_clipboard_empty
                    ClipboardCodeReadResult.TooLong -> error = R.string.error_connection_code_too_long
                    is ClipboardCodeReadResult.Value -> submit(clip.text)
                }
            }) { Text(stringResource(R.string.connection_code_paste)) }
            Button(onClick = { submit(code) }, colors = limFilledButtonColors()) {
                Text(stringResource(R.string.connection_code_import))
            }
        }
        Text(stringResource(R.string.connection_code_privacy_hint), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
        Text(stringResource(R.string.connection_security_note), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
        // With no saved profile there is no cancel button, and the form stays open until an import
        // closes it.
        if (replacing) {
            TextButton(onClick = onClose) { Text(stringResource(R.string.connection_code_replace_cancel)) }
        }
    }
}

/** Copies at most a code's length out of the clipboard, so a huge clip never becomes a String. */
private fun readClipboardCode(context: Context): ClipboardCodeReadResult {
    // primaryClip is null when the clipboard is empty or the manager is missing, and both cases
    // end as Empty.
    val clip = context.getSystemService(ClipboardManager::class.java)?.primaryClip
    // Only the first item's text is read; any later items are ignored.
    val text = clip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.text
    if (text.isNullOrBlank()) return ClipboardCodeReadResult.Empty
    // A null from copyBounded means the text ran over the limit.
    val bounded = ClipboardCodePolicy.copyBounded(text) ?: return ClipboardCodeReadResult.TooLong
    return ClipboardCodeReadResult.Value(bounded)
}

@StringRes
private fun connectionCodeErrorText(error: ConnectionCodeError): Int = when (error) {
    ConnectionCodeError.REQUIRED -> R.string.error_connection_code_required
    // Both length errors share one message.
    ConnectionCodeError.TOO_LONG, ConnectionCodeError.PAYLOAD_TOO_LARGE -> R.string.error_connection_code_too_long
    ConnectionCodeError.INVALID_PREFIX -> R.string.error_connection_code_prefix
    ConnectionCodeError.UNSUPPORTED_VERSION -> R.string.error_connection_code_version
    ConnectionCodeError.INVALID_CONFIGURATION -> R.string.error_connection_code_configuration
    // Structural failures all fall into one generic invalid-code message.
    ConnectionCodeError.INVALID_ENCODING,
    ConnectionCodeError.INVALID_JSON,
    ConnectionCodeError.UNKNOWN_FIELD,
    ConnectionCodeError.DUPLICATE_FIELD,
    ConnectionCodeError.MISSING_FIELD,
    -> R.string.error_connection_code_invalid
}

@Composable
private fun ManualProfileCard(importProfile: (VpnLaunchConfig, String?) -> Unit, onSaved: () -> Unit) {
    // Starts collapsed. The field values live in this composable's state, so collapsing and
    // expanding keeps them.
    var expanded by remember { mutableStateOf(false) }
    var address by remember { mutableStateOf("") }
    var serverName by remember { mutableStateOf("") }
    var tokenId by remember { mutableStateOf("") }
    var token by remember { mutableStateOf("") }
    // Holds the first invalid field that validate reports; any edit clears it.
    var error by remember { mutableStateOf<VpnConfigError?>(null) }
    SectionCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(stringResource(R.string.advanced_title), fontWeight = FontWeight.SemiBold)
                Text(stringResource(R.string.advanced_description), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
            }
            TextButton(onClick = { expanded = !expanded }) {
                Text(stringResource(if (expanded) R.string.advanced_hide else R.string.advanced_show))
            }
        }
        if (!expanded) return@SectionCard
        ManualField(address, R.string.server_address_label, R.string.server_address_placeholder) {
            address = it
            error = null
        }
        ManualField(serverName, R.string.server_name_label, R.string.server_name_placeholder) {
            serverName = it
            error = null
        }
        ManualField(tokenId, R.string.device_token_id_label, R.string.device_token_id_placeholder) {
            tokenId = it
            error = null
        }
        // The secret is masked on screen and uses a password keyboard.
        OutlinedTextField(
            value = token,
            onValueChange = {
                token = it
                error = null
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.device_token_secret_label)) },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            singleLine = true,
        )
        Text(stringResource(R.string.device_token_memory_hint), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
        error?.let { Text(stringResource(configErrorText(it)), color = MaterialTheme.colorScheme.error, fontSize = 13.sp) }
        Button(
            onClick = {
                // validate names the first bad field; normalize then builds the config it passed.
                error = VpnConfigValidator.validate(address, serverName, tokenId, token)
                if (error == null) {
                    // If normalize returns null anyway, nothing is imported, the form stays open
                    // and no error appears.
                    VpnConfigValidator.normalize(address, serverName, tokenId, token)?.let { config ->
                        importProfile(config, null)
                        // Only the secret is cleared before onSaved closes the form.
                        token = ""
                        onSaved()
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            colors = limFilledButtonColors(),
        ) { Text(stringResource(R.string.save_manually)) }
    }
}

@Composable
private fun ManualField(value: String, @StringRes label: Int, @StringRes placeholder: Int, onChange: (String) -> Unit) {
    // One single-line field shared by address, server name and token id. The caller clears the
    // error in onChange.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(stringResource(label)) },
        placeholder = { Text(stringResource(placeholder)) },
        singleLine = true,
    )
}

@StringRes
private fun configErrorText(error: VpnConfigError): Int = when (error) {
    VpnConfigError.SERVER_ADDRESS_REQUIRED -> R.string.error_server_address_required
    VpnConfigError.SERVER_ADDRESS_INVALID -> R.string.error_server_address_invalid
    VpnConfigError.SERVER_ADDRESS_NOT_PUBLIC -> R.string.error_server_address_not_public
    VpnConfigError.SERVER_NAME_REQUIRED -> R.string.error_server_name_required
    VpnConfigError.SERVER_NAME_INVALID -> R.string.error_server_name_invalid
    VpnConfigError.TOKEN_ID_REQUIRED -> R.string.error_token_id_required
    VpnConfigError.TOKEN_ID_INVALID -> R.string.error_token_id_invalid
    VpnConfigError.TOKEN_REQUIRED -> R.string.error_token_required
    VpnConfigError.TOKEN_INVALID -> R.string.error_token_invalid
}

@Composable
private fun ModeCard(
    mode: VpnRoutingMode,
    idle: Boolean,
    saveFailed: Boolean,
    setMode: (VpnRoutingMode) -> Boolean,
) {
    SectionCard {
        Text(stringResource(R.string.home_mode_title), fontWeight = FontWeight.SemiBold)
        // The empty icons keep the segments free of the default check mark.
        SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
            // The Boolean that setMode returns is dropped; a failed save shows through saveFailed.
            SegmentedButton(
                selected = mode == VpnRoutingMode.STRICT_VPN,
                onClick = { setMode(VpnRoutingMode.STRICT_VPN) },
                shape = SegmentedButtonDefaults.itemShape(index = 0, count = 2),
                enabled = idle,
                icon = HomeLambdas.strictModeIcon,
            ) { Text(stringResource(R.string.home_mode_strict)) }
            SegmentedButton(
                selected = mode == VpnRoutingMode.AUTO_VPN_PREFERRED,
                onClick = { setMode(VpnRoutingMode.AUTO_VPN_PREFERRED) },
                shape = SegmentedButtonDefaults.itemShape(index = 1, count = 2),
                enabled = idle,
                icon = HomeLambdas.autoModeIcon,
            ) { Text(stringResource(R.string.home_mode_auto)) }
        }
        // The hint follows the selected mode: strict gets its own, and every other mode gets the
        // auto hint.
        Text(
            stringResource(
                if (mode == VpnRoutingMode.STRICT_VPN) R.string.home_mode_strict_hint else R.string.home_mode_auto_hint,
            ),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.sp,
        )
        // The service reads the mode when it connects, so it changes only while idle.
        if (!idle) {
            Text(stringResource(R.string.home_mode_locked), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
        }
        // Shows the routing store's persistence failure, whichever mode is selected.
        if (saveFailed) {
            Text(stringResource(R.string.routing_save_failed), color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
        }
    }
}
