/*
 * Renders the owner console from three OwnerStore flows. The key state picks between a spinner,
 * the key import card and the console. The busy flag disables the actions that change devices, and
 * a non-null issued key raises the one-time key dialog over whatever else is shown. The
 * composables here only read those flows and call OwnerStore methods. Local remembered state holds
 * nothing but open dialogs and typed text. A clipboard read that throws becomes null, and a share
 * with no receiving app becomes an error text.
 */
package ru.minolia.app.ui

import android.content.ActivityNotFoundException
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.text.format.Formatter
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.minolia.app.core.ClipboardCodePolicy
import ru.minolia.app.core.IssuedDeviceKey
import ru.minolia.app.core.OwnerApiError
import ru.minolia.app.core.OwnerDevice
import ru.minolia.app.core.OwnerOverview
import ru.minolia.app.core.OwnerState
import ru.minolia.app.core.OwnerStore
import ru.minolia.app.core.ProtocolReport

/**
 * The owner console: the admin key first, then the server, its devices, TV linking, the shared
 * rules and the protocol report. Every action goes through [OwnerStore]; this only shows its state.
 */
@Composable
fun OwnerScreen() {
    // collectAsState recomposes whenever OwnerStore publishes, and busy and issued are collected
    // separately so each can change without a new OwnerState.
    val state by OwnerStore.state.collectAsState()
    val busy by OwnerStore.busy.collectAsState()
    val issued by OwnerStore.issued.collectAsState()
    LimScreen {
        // Binding to current is what lets the Ready branch smart-cast, since a delegated property
        // like state cannot be smart-cast.
        when (val current = state) {
            OwnerState.Loading -> CircularProgressIndicator()
            OwnerState.NoKey -> ImportKeyCard()
            is OwnerState.Ready -> OwnerConsole(current, busy)
        }
    }
    // Placed outside LimScreen and after the when, so the issued-key dialog shows for any
    // OwnerState as long as issued is non-null.
    issued?.let { IssuedKeyDialog(it) }
}

@Composable
private fun ImportKeyCard() {
    val context = LocalContext.current
    // Held with remember, not rememberSaveable, so typed text and the error survive recomposition
    // but not a configuration change.
    var typed by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    // importKey parses before it stores anything, so a refused text leaves no trace but the message.
    fun submit(text: String?) {
        // A null or blank clipboard gets its own message and importKey is never called. A
        // successful import sets the error back to null.
        error = when {
            text.isNullOrBlank() -> "В буфере обмена нет текста. Скопируйте ключ из LIM Control."
            OwnerStore.importKey(text) -> null
            else -> "Это не ключ администратора. Он начинается с LIMADM1. и выдаётся в LIM Control."
        }
    }
    SectionCard {
        Text("Управление сервером", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        Text(
            "Добавьте ключ администратора из LIM Control: с ним здесь видны устройства, можно выдавать " +
                "и отзывать ключи, подключать телевизоры и менять общие правила.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // The clipboard is read at tap time rather than during composition, so it is only touched
        // on a user action.
        Button(
            onClick = { submit(readClipboard(context)) },
            modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
            shape = RoundedCornerShape(16.dp),
            colors = limFilledButtonColors(),
            content = pasteAdminKeyButtonLabel,
        )
        // Any edit clears the previous message, so a stale error never sits under corrected text.
        OutlinedTextField(
            value = typed,
            onValueChange = {
                typed = it
                error = null
            },
            modifier = Modifier.fillMaxWidth(),
            label = orPasteKeyManually,
            singleLine = true,
        )
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // The manual save button appears only for non-blank text, so blank input reaches submit
        // only through the clipboard path, where it is caught.
        if (typed.isNotBlank()) {
            OutlinedButton(onClick = { submit(typed) }, modifier = Modifier.fillMaxWidth(), content = saveKeyButtonLabel)
        }
    }
}

/** Only the first clip item counts, and an oversized one is not copied at all. */
private fun readClipboard(context: Context): String? = runCatching {
    // getSystemService can return null and primaryClip is null for an empty clipboard. Either null
    // short-circuits the chain to a null result.
    val clip = context.getSystemService(ClipboardManager::class.java)?.primaryClip
    // The itemCount check keeps getItemAt(0) from being called on an empty clip. runCatching turns
    // any exception thrown here into null.
    clip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.text?.let(ClipboardCodePolicy::copyBounded)
}.getOrNull()

@Composable
private fun OwnerConsole(state: OwnerState.Ready, busy: Boolean) {
    // Both dialog flags live in this composable, not in OwnerStore, so they reset whenever the
    // console leaves composition.
    var confirmRemove by remember { mutableStateOf(false) }
    var newDevice by remember { mutableStateOf(false) }
    // The error is drawn above whatever follows, so after a failed refresh the cached overview
    // stays visible with the reason on top.
    state.error?.let { Text(ownerErrorText(it), color = MaterialTheme.colorScheme.error) }
    val overview = state.overview
    if (overview == null) {
        // Ready without an overview: the first fetch is running, or it failed and said why above.
        if (state.refreshing) {
            CircularProgressIndicator()
        } else {
            OutlinedButton(onClick = { OwnerStore.refresh() }) { Text("Повторить") }
        }
    } else {
        ServerCard(overview, state.refreshing)
        SectionCard {
            // The count is the size of the device list from the last fetched overview.
            Text("Устройства · ${overview.devices.size}", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            // Disabled while OwnerStore reports busy, like the row buttons, so a new key cannot be
            // requested during another operation.
            Button(
                onClick = { newDevice = true },
                modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
                enabled = !busy,
                shape = RoundedCornerShape(16.dp),
                colors = limFilledButtonColors(),
                content = newDeviceButtonLabel,
            )
            if (overview.devices.isEmpty()) {
                Text("Ключи ещё не выдавались.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // Rows are not keyed, so each row's remembered confirmation state follows its position
            // in the list, not the device.
            for (device in overview.devices) DeviceRow(device, busy)
        }
        TvLinkCard()
        OwnerRulesCard(busy)
        SectionCard { ProtocolSection(overview.protocols) }
    }
    // Shown in every Ready state, even with no overview, so a key the server refuses can still be
    // removed from the phone.
    TextButton(onClick = { confirmRemove = true }, modifier = Modifier.fillMaxWidth(), content = removeAdminKeyTextButtonLabel)

    // With no overview, lanAvailable is passed as false, which disables the home-network switch in
    // the dialog.
    if (newDevice) NewDeviceDialog(overview?.lanAvailable == true) { newDevice = false }
    if (confirmRemove) {
        // Confirming closes the dialog before forget() runs, so the dialog never outlives the key
        // it asks about.
        AlertDialog(
            onDismissRequest = { confirmRemove = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmRemove = false
                    OwnerStore.forget()
                }, content = removeTextButtonLabel)
            },
            dismissButton = { TextButton(onClick = { confirmRemove = false }, content = cancelDialogButtonLabel) },
            title = removeKeyQuestion,
            text = removeKeyNotice,
        )
    }
}

/**
 * Shows reachability, telemetry and LAN setup from one overview snapshot. Its only action is
 * refresh, disabled while a refresh is running.
 */
@Composable
private fun ServerCard(overview: OwnerOverview, refreshing: Boolean) {
    SectionCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text("Сервер", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                Text(overview.serverAddress, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // The cached overview stays on screen while the refresh runs.
            TextButton(onClick = { OwnerStore.refresh() }, enabled = !refreshing) {
                Text(if (refreshing) "Обновляем…" else "Обновить")
            }
        }
        Text(
            if (overview.serverResponds) "Служба LIM работает" else "Служба LIM не отвечает",
            color = if (overview.serverResponds) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.error,
        )
        // telemetryStatus is optional, and when null the line is left out rather than shown empty.
        overview.telemetryStatus?.let { Text("Телеметрия: $it", color = MaterialTheme.colorScheme.onSurfaceVariant) }
        Text(
            if (overview.lanAvailable) "Домашняя сеть доступна устройствам с доступом к ней" else "Домашняя сеть на сервере не настроена",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

@Composable
private fun DeviceRow(device: OwnerDevice, busy: Boolean) {
    var confirmRevoke by remember { mutableStateOf(false) }
    // Merged, so a screen reader reads the name with its status and the buttons belong to it.
    Column(modifier = Modifier.semantics(mergeDescendants = true) {}, verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(device.name, fontWeight = FontWeight.SemiBold)
        // LocalContext is passed down because Formatter sizes the byte counts with the device
        // locale.
        Text(deviceStatus(LocalContext.current, device), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Reconnect fires immediately with no confirmation, unlike revoke, which goes through
            // the dialog below.
            OutlinedButton(onClick = { OwnerStore.reconnect(device.id) }, enabled = !busy, content = reconnectButtonLabel)
            Spacer(Modifier.width(8.dp))
            TextButton(onClick = { confirmRevoke = true }, enabled = !busy, content = revokeAccessButtonLabel)
        }
    }
    // Confirming clears the flag before calling revoke, so the dialog closes even though the row
    // may vanish once the list changes.
    if (confirmRevoke) {
        AlertDialog(
            onDismissRequest = { confirmRevoke = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmRevoke = false
                    OwnerStore.revoke(device.id)
                }, content = revokeButtonLabel)
            },
            dismissButton = { TextButton(onClick = { confirmRevoke = false }, content = cancelRevokeButtonLabel) },
            title = { Text("Отозвать доступ у «${device.name}»?") },
            text = { Text("Устройство отключится, и его ключ перестанет работать. Чтобы вернуть доступ, выдайте новый ключ.") },
        )
    }
}

/** Example on a Russian device: "в сети · android · reality, quic · ↑ 1,5 МБ ↓ 20 МБ · 42 мс". */
private fun deviceStatus(context: Context, device: OwnerDevice): String {
    // An offline device shows only the status and platform, and traffic, transports and latency
    // are dropped even if present. For example, offline with platform "android" gives "не в сети ·
    // android", and with no platform just "не в сети".
    if (!device.online) return (listOf("не в сети") + listOfNotNull(device.platform)).joinToString(" · ")
    val parts = mutableListOf("в сети")
    device.platform?.let { parts += it }
    // Transports are comma-joined into one part so they do not read as separate · segments. An
    // empty list adds nothing.
    if (device.transports.isNotEmpty()) parts += device.transports.joinToString(", ")
    // Both counters are always shown for an online device, zero included, each formatted in the
    // context's locale.
    parts += "↑ ${Formatter.formatShortFileSize(context, device.uplinkBytes)} ↓ ${Formatter.formatShortFileSize(context, device.downlinkBytes)}"
    // A null rttMs drops the last part instead of printing a zero latency.
    device.rttMs?.let { parts += "$it мс" }
    return parts.joinToString(" · ")
}

@Composable
private fun ProtocolSection(report: ProtocolReport?) {
    // With no report, only the two-line notice is emitted and the caller's SectionCard arranges
    // it.
    if (report == null) {
        protocolCheckNotice()
        return
    }
    Text("Версии протоколов", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
    // For example, two findings give "Есть обновления: 2 · проверено " followed by checkedAt
    // interpolated as is.
    Text(
        (if (report.findings.isEmpty()) "Обновлений нет" else "Есть обновления: ${report.findings.size}") +
            " · проверено ${report.checkedAt}",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    for (finding in report.findings) {
        Text("${finding.component}: ${finding.current} → ${finding.latest}", fontWeight = FontWeight.SemiBold)
        // Blank notes are skipped, so a finding can take a single line.
        if (finding.note.isNotBlank()) Text(finding.note, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
    }
}

@Composable
private fun NewDeviceDialog(lanAvailable: Boolean, onDismiss: () -> Unit) {
    // The dialog's state resets each time it opens, because it leaves composition on close.
    // IssueKinds must not be empty, or first() throws.
    var kind by remember { mutableStateOf(IssueKinds.first()) }
    var name by remember { mutableStateOf("") }
    var lan by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(onClick = {
                onDismiss()
                OwnerStore.issue(kind, name, lan)
            }, colors = limFilledButtonColors(), content = createKeyButtonLabel)
        },
        dismissButton = { TextButton(onClick = onDismiss, content = cancelButtonLabel) },
        title = newDeviceLabel,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    for (option in IssueKinds) {
                        // The chip shows the option's prefix, and equality with kind decides which
                        // single chip is selected.
                        FilterChip(selected = option == kind, onClick = { kind = option }, label = { Text(option.prefix) })
                    }
                }
                OutlinedTextField(
                    value = name,
                    onValueChange = { if (it.length <= 48) name = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = nameOptionalLabel,
                    singleLine = true,
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text("Доступ к домашней сети")
                        Text(
                            if (lanAvailable) "Устройство увидит компьютеры и принтеры дома" else "На сервере не настроена домашняя сеть",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 13.sp,
                        )
                    }
                    // Starting false and only changeable while enabled, lan stays false whenever
                    // the server has no LAN.
                    Switch(checked = lan, onCheckedChange = { lan = it }, enabled = lanAvailable)
                }
            }
        },
    )
}

@Composable
private fun IssuedKeyDialog(key: IssuedDeviceKey) {
    val context = LocalContext.current
    var shareError by remember { mutableStateOf<String?>(null) }
    // A back press or outside tap also calls clearIssued, exactly like Done, so the key can be
    // dismissed without being shared.
    AlertDialog(
        onDismissRequest = { OwnerStore.clearIssued() },
        confirmButton = clearIssuedButton,
        dismissButton = {
            OutlinedButton(onClick = { shareError = shareKey(context, key) }, content = shareButtonLabel)
        },
        title = { Text("Ключ для «${key.name}»") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Отправьте ключ на устройство и вставьте его в LIM. Здесь он показывается один раз.")
                SelectionContainer {
                    // SelectionContainer lets the user copy the key by hand. At most six lines of
                    // it are drawn.
                    Text(key.connectionKey, fontFamily = FontFamily.Monospace, fontSize = 12.sp, maxLines = 6)
                }
                shareError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
    )
}

/** Hands the key to the system share sheet; returns an error text when nothing can take it. */
private fun shareKey(context: Context, key: IssuedDeviceKey): String? {
    // The key travels as plain text in EXTRA_TEXT, with the device name only in the subject.
    val send = Intent(Intent.ACTION_SEND)
        .setType("text/plain")
        .putExtra(Intent.EXTRA_SUBJECT, "Ключ LIM: ${key.name}")
        .putExtra(Intent.EXTRA_TEXT, key.connectionKey)
    return try {
        // FLAG_ACTIVITY_NEW_TASK lets startActivity work even if the context is not an Activity.
        context.startActivity(Intent.createChooser(send, "Отправить ключ").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        null
    } catch (_: ActivityNotFoundException) {
        "Не нашлось приложения, чтобы отправить ключ. Скопируйте его вручную."
    }
}

/** Owner-facing text for a failed overview, issue, revoke or reconnect. */
private fun ownerErrorText(reason: OwnerApiError): String = when (reason) {
    // Each listed OwnerApiError has its own text. Any other value falls to the generic server
    // message.
    OwnerApiError.UNAUTHORIZED -> "Ключ администратора больше не действует. Уберите его и добавьте новый."
    OwnerApiError.RATE_LIMITED -> "Слишком много попыток. Подождите 10 минут."
    OwnerApiError.NETWORK -> "Нет связи с сервером. Проверьте интернет."
    OwnerApiError.INVALID_NAME -> "Название не подошло: до 64 символов, без служебных знаков."
    OwnerApiError.LAN_UNAVAILABLE -> "На сервере не настроена домашняя сеть."
    OwnerApiError.TOO_MANY_DEVICES -> "Достигнут лимит устройств — отзовите ненужные."
    OwnerApiError.NOT_FOUND -> "Устройство не найдено — обновите список."
    else -> "Сервер не смог выполнить запрос. Повторите позже."
}
