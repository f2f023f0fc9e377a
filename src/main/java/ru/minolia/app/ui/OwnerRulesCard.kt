/*
 * Shows and edits a set of rules that OwnerStore holds and publishes as Compose state. The card
 * loads the rules once when it enters composition, then polls every five seconds while the loaded
 * rules report `refreshing`. Its toggle reveals the editor, where each edit copies
 * `rules.toUpdate()` with one field changed, clears the stored message and hands the result to
 * `OwnerStore.saveRules`. Switches and lists show only what the store last published, so a tap
 * changes the screen only after new rules arrive. Every control that saves is disabled while
 * `busy` is true.
 */
package ru.minolia.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.delay
import ru.minolia.app.core.OwnerRuleSource
import ru.minolia.app.core.OwnerRules
import ru.minolia.app.core.OwnerRulesUpdate
import ru.minolia.app.core.OwnerStore
import ru.minolia.app.core.toUpdate

/**
 * While the rules report refreshing, `loadRules` runs after each wait of this many milliseconds.
 */
private const val RULES_POLL_WHILE_REFRESHING_MS = 5_000L

/**
 * Card with the rules shared by all devices; expands into an editor.
 */
@Composable
fun OwnerRulesCard(busy: Boolean) {
    val rules by OwnerStore.rules.collectAsState()
    val message by OwnerStore.rulesMessage.collectAsState()
    var editing by remember { mutableStateOf(false) }

    // Keyed on Unit, so the load runs once each time the card enters composition and not on every
    // recomposition.
    LaunchedEffect(Unit) { OwnerStore.loadRules() }

    // While the server is refreshing its lists, reload the rules periodically
    // until the refresh is over.
    LaunchedEffect(rules?.refreshing) {
        // The effect is keyed on `refreshing`, so it restarts whenever that value changes. Once a
        // reload reports false, the restarted effect skips the loop and polling stops. Leaving
        // composition cancels the loop too.
        while (rules?.refreshing == true) {
            delay(RULES_POLL_WHILE_REFRESHING_MS)
            OwnerStore.loadRules()
        }
    }

    SectionCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text("Правила для всех устройств", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                Text(rulesSummary(rules), color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            TextButton(onClick = { editing = !editing }) { Text(if (editing) "Свернуть" else "Изменить") }
        }
        // Any store message shows in the error colour under the header, whether or not the editor
        // is open.
        message?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // The local copy lets the null check smart-cast, which a delegated property does not
        // allow.
        val current = rules
        if (editing && current != null) {
            RulesEditor(current, busy)
        }
    }
}

/**
 * Null means the rules have not loaded yet. With adBlock off, that case wins over refreshing.
 * Example: 2 direct entries, adBlock on, not refreshing and blockedTotal 5000 give "Напрямую: 2 ·
 * реклама блокируется · 5000 доменов".
 */
fun rulesSummary(rules: OwnerRules?): String {
    if (rules == null) return "Загружаем…"
    val parts = mutableListOf("Напрямую: ${rules.direct.size}")
    parts += when {
        !rules.adBlock -> "реклама не блокируется"
        rules.refreshing -> "списки обновляются…"
        else -> "реклама блокируется · ${rules.blockedTotal} доменов"
    }
    return parts.joinToString(" · ")
}

@Composable
private fun RulesEditor(rules: OwnerRules, busy: Boolean) {
    // This is a full snapshot of the loaded rules. Each save copies it with one field replaced, so
    // every other field goes back exactly as it was loaded.
    val update = rules.toUpdate()
    // Clearing first means the message shown after a save can only come from that save or from
    // later activity.
    fun save(next: OwnerRulesUpdate) {
        OwnerStore.clearRulesMessage()
        OwnerStore.saveRules(next)
    }
    Text(
        "Телефоны, телевизоры и компьютеры получают правила при подключении и каждые 10 минут. " +
            "Правила, заданные на самом устройстве, важнее.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 13.sp,
    )
    EditableRuleList(
        "Напрямую, мимо VPN",
        "Домен или подсеть: sberbank.ru, 95.165.0.0/16",
        rules.direct,
        busy,
    ) { save(update.copy(direct = it)) }

    HorizontalDivider()
    Text("Резервные протоколы", fontWeight = FontWeight.SemiBold)
    Text(
        "Если протокол не проходит блокировки, выключите его — приложения не будут тратить на него " +
            "батарею и сеть. TLS/HTTPS выключить нельзя: это последний рабочий канал.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 13.sp,
    )
    // Only these two kinds get a switch. Any other strings already in `disabledTransports` are
    // kept and sent back unchanged with each update.
    for ((kind, title) in listOf("reality" to "REALITY", "quic" to "QUIC")) {
        val enabled = kind !in rules.disabledTransports
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(title, modifier = Modifier.weight(1f))
            Text(if (enabled) "включён" else "выключен", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
            Spacer(Modifier.width(8.dp))
            // Turning a switch on removes the kind and turning it off appends it. `distinct` drops
            // repeats, so ["quic"] with REALITY turned off becomes ["quic", "reality"].
            Switch(
                checked = enabled,
                onCheckedChange = { on ->
                    val next = if (on) rules.disabledTransports - kind else rules.disabledTransports + kind
                    save(update.copy(disabledTransports = next.distinct()))
                },
                enabled = !busy,
            )
        }
    }

    HorizontalDivider()
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            Text("Блокировать рекламу и трекеры", fontWeight = FontWeight.SemiBold)
            Text("На DNS сервера, сразу для всех устройств", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
        }
        Spacer(Modifier.width(8.dp))
        // The toggle follows the saved value, not the tap.
        Switch(
            checked = rules.adBlock,
            onCheckedChange = { on -> save(update.copy(adBlock = on)) },
            enabled = !busy,
        )
    }

    // Returning early hides the allow list, the custom blocks, the sources and the refresh button
    // unless the saved rules have ad blocking on.
    if (!rules.adBlock) return
    EditableRuleList(
        "Исключения — никогда не блокировать",
        "Если сайт сломался из-за блокировки — добавьте его",
        rules.allowed,
        busy,
    ) { save(update.copy(allowed = it)) }
    EditableRuleList(
        "Свои блокировки",
        "Например, ads.example.com",
        rules.blocked,
        busy,
    ) { save(update.copy(blocked = it)) }
    SourcesList(rules.sources, busy) { save(update.copy(sources = it)) }
    // The button stays disabled while a refresh is in progress. The card's polling reloads the
    // rules until they report that the refresh has finished.
    OutlinedButton(
        onClick = { OwnerStore.refreshRuleLists() },
        modifier = Modifier.fillMaxWidth(),
        enabled = !busy && !rules.refreshing,
    ) { Text(if (rules.refreshing) "Списки обновляются…" else "Обновить списки сейчас") }
}

/** An editable list of strings with an input row for adding entries. */
@Composable
private fun EditableRuleList(title: String, hint: String, items: List<String>, busy: Boolean, onChange: (List<String>) -> Unit) {
    // The draft is keyed on `items`, so it resets to empty whenever a new list arrives, for
    // example after a save succeeds.
    var draft by remember(items) { mutableStateOf("") }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("$title · ${items.size}", fontWeight = FontWeight.SemiBold)
        for (item in items) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(item, modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                // List minus an element removes only its first occurrence. The whole new list is
                // passed to `onChange`.
                TextButton(onClick = { onChange(items - item) }, enabled = !busy) { Text("Удалить") }
            }
        }
        OutlinedTextField(
            value = draft,
            onValueChange = { if (it.length <= 300) draft = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(hint, maxLines = 1, overflow = TextOverflow.Ellipsis) },
            singleLine = true,
        )
        // The add button appears only when the draft has non-blank text. It appends the trimmed
        // text to the end of the list.
        if (draft.isNotBlank()) {
            OutlinedButton(
                onClick = { onChange(items + draft.trim()) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
            ) { Text("Добавить") }
        }
    }
}

@Composable
private fun SourcesList(sources: List<OwnerRuleSource>, busy: Boolean, onChange: (List<String>) -> Unit) {
    // As in the string list, the draft is cleared each time a new `sources` list arrives.
    var draft by remember(sources) { mutableStateOf("") }
    // Sources are saved as plain URLs. Counts, fetch times and errors shown below are not part of
    // the update.
    val urls = sources.map { it.url }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("Списки блокировки · ${sources.size}", fontWeight = FontWeight.SemiBold)
        for (source in sources) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(sourceName(source.url), maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(
                        sourceStatus(source),
                        color = if (source.error != null) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp,
                    )
                }
                // Removes the first entry with this URL and sends the remaining URLs in their
                // current order.
                TextButton(onClick = { onChange(urls - source.url) }, enabled = !busy) { Text("Удалить") }
            }
        }
        OutlinedTextField(
            value = draft,
            onValueChange = { if (it.length <= 512) draft = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Ссылка на список, https://…") },
            singleLine = true,
        )
        if (draft.isNotBlank()) {
            OutlinedButton(
                onClick = { onChange(urls + draft.trim()) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
            ) { Text("Добавить список") }
        }
    }
}

fun sourceName(url: String): String = when {
    url.contains("StevenBlack") -> "StevenBlack hosts"
    url.contains("AdGuardSDNSFilter") -> "AdGuard DNS filter"
    else -> url.removePrefix("https://")
}

private fun sourceStatus(source: OwnerRuleSource): String {
    // A value of zero or less means the list was never fetched. Seconds are multiplied by 1000 to
    // get the milliseconds Date expects, then formatted as a short date in the default locale.
    val fetched = if (source.fetchedAtSeconds > 0) {
        val date = DateFormat.getDateInstance(DateFormat.SHORT).format(Date(source.fetchedAtSeconds * 1000))
        "${source.domains} доменов · $date"
    } else {
        "ещё не загружен"
    }
    // The local val allows a smart cast. An error is appended after the fetch status, so an older
    // successful count stays visible next to it.
    val error = source.error
    return if (error != null) "$fetched · ошибка: $error" else fetched
}
