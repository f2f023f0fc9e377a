/*
 * Builds the routing settings screen in Compose, drawing its content from RoutingSettingsStore and
 * VpnStatusStore, which are collected as state so that every emission recomposes the screen. The
 * screen has a mode choice, an excluded-app picker, and editors for the manual rules and domain
 * rules. Each change is handed to a callback passed into LimRoutes. Every control is drawn from
 * store state rather than local state, so a change appears only after the store emits new
 * settings. The callbacks receive an enabled flag that is true only while the VPN is disconnected
 * or in error.
 */
package ru.minolia.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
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
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.minolia.app.R
import ru.minolia.app.core.InstalledApplicationCatalog
import ru.minolia.app.core.InstalledApplicationCatalogState
import ru.minolia.app.core.RoutingSettingsStore
import ru.minolia.app.core.VpnConnectionState
import ru.minolia.app.core.VpnManualRouteRule
import ru.minolia.app.core.VpnRouteAction
import ru.minolia.app.core.VpnRouteProtocol
import ru.minolia.app.core.VpnRoutingMode
import ru.minolia.app.core.VpnStatusStore

/**
 * The app list shows at most this many matches; the search narrows the rest.
 */
private const val MAX_LISTED_APPLICATIONS = 50

@Composable
internal fun LimRoutes(
    setMode: (VpnRoutingMode) -> Boolean,
    setApplicationExcluded: (String, Boolean) -> Boolean,
    addManualRule: (String, VpnRouteProtocol, Int, Int, VpnRouteAction) -> Boolean,
    removeManualRule: (String) -> Boolean,
    addDomainRule: (String, Boolean, VpnRouteProtocol, Int, Int, VpnRouteAction) -> Boolean,
    removeDomainRule: (String) -> Boolean,
) {
    // Reading the flow's value through a delegate subscribes this composable, so a new settings
    // emission redraws the modes, excluded apps and rule lists together.
    val routing by RoutingSettingsStore.state.collectAsState()
    val status by VpnStatusStore.status.collectAsState()
    // The service reads the routing settings when it connects, so they change only while idle.
    val idle = status.state == VpnConnectionState.DISCONNECTED ||
        status.state == VpnConnectionState.ERROR
    // Every section below reads from this one snapshot, so within one recomposition they all show
    // the same settings.
    val settings = routing.settings

    LimScreen {
        Text(stringResource(R.string.routing_title), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        Text(stringResource(R.string.routing_description), color = MaterialTheme.colorScheme.onSurfaceVariant)
        // This note appears in every state other than DISCONNECTED and ERROR, which is exactly
        // when the controls below are disabled.
        if (!idle) {
            Text(stringResource(R.string.routing_reconnect_required), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
        }
        // This flag comes from the store's state, so the error stays visible until the store
        // clears it, even across later edits.
        if (routing.persistenceFailed) {
            Text(stringResource(R.string.routing_save_failed), color = MaterialTheme.colorScheme.error)
        }
        SectionCard {
            // The radio state comes from settings.mode, and the Boolean from setMode is dropped,
            // so tapping a mode shows no change until the store emits the new mode.
            ModeOption(
                R.string.routing_mode_strict,
                R.string.routing_mode_strict_description,
                settings.mode == VpnRoutingMode.STRICT_VPN,
                idle,
            ) { setMode(VpnRoutingMode.STRICT_VPN) }
            ModeOption(
                R.string.routing_mode_auto,
                R.string.routing_mode_auto_description,
                settings.mode == VpnRoutingMode.AUTO_VPN_PREFERRED,
                idle,
            ) { setMode(VpnRoutingMode.AUTO_VPN_PREFERRED) }
            // The extra limit note is tied to the stored mode, so it appears only after
            // AUTO_VPN_PREFERRED has actually been saved.
            if (settings.mode == VpnRoutingMode.AUTO_VPN_PREFERRED) {
                Text(stringResource(R.string.routing_mode_auto_limit), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
            }
        }
        SectionCard {
            ExcludedApplications(settings.excludedPackages, idle, setApplicationExcluded)
        }
        SectionCard {
            ManualRulesSection(settings.manualRules, idle, addManualRule, removeManualRule)
            DomainRoutingRulesSection(settings.domainRules, idle, addDomainRule, removeDomainRule)
        }
    }
}

/**
 * Draws one radio choice as a selectable row. The RadioButton has a null onClick, so taps and
 * accessibility focus go to the row as one radio control, and `enabled` disables both the row and
 * the button.
 */
@Composable
private fun ModeOption(title: Int, description: Int, selected: Boolean, enabled: Boolean, onSelect: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .selectable(selected = selected, enabled = enabled, role = Role.RadioButton, onClick = onSelect),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected = selected, onClick = null, enabled = enabled)
        Column(modifier = Modifier.padding(start = 10.dp)) {
            Text(stringResource(title), fontWeight = FontWeight.SemiBold)
            Text(stringResource(description), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
        }
    }
}

@Composable
private fun ExcludedApplications(
    excluded: Set<String>,
    enabled: Boolean,
    setApplicationExcluded: (String, Boolean) -> Boolean,
) {
    // The catalog is shared app-wide state. It can still be loading or have failed while the list
    // is open, so each of its three states is drawn separately.
    val catalog by InstalledApplicationCatalog.state.collectAsState()
    // Both values are held with remember, so they survive recomposition but reset when this
    // section leaves the composition.
    var expanded by remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            Text(stringResource(R.string.routing_apps_title), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Text(stringResource(R.string.routing_apps_summary, excluded.size), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
        }
        TextButton(onClick = { expanded = !expanded }) {
            Text(stringResource(if (expanded) R.string.routing_apps_hide else R.string.routing_apps_choose))
        }
    }
    // Collapsing returns before the search field is drawn, but the remembered query stays, so
    // reopening restores the last filter.
    if (!expanded) return
    Text(stringResource(R.string.routing_apps_lockdown_warning), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
    OutlinedTextField(
        value = query,
        onValueChange = { query = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(stringResource(R.string.routing_apps_search)) },
        singleLine = true,
    )
    when (val state = catalog) {
        InstalledApplicationCatalogState.Loading -> Text(stringResource(R.string.routing_apps_loading))
        InstalledApplicationCatalogState.Failure ->
            Text(stringResource(R.string.routing_apps_load_failed), color = MaterialTheme.colorScheme.error)
        is InstalledApplicationCatalogState.Ready -> {
            // The installed package names go into a HashSet so that the membership test for each
            // excluded package costs constant time.
            val installed = state.applications.mapTo(HashSet()) { it.packageName }
            // An excluded app that is gone stays listed, so its exclusion can still be removed.
            val missing = excluded.filter { it !in installed && it.contains(query.trim(), ignoreCase = true) }
            // Both filters trim the query and ignore case, and an empty query matches every app.
            // For example, " CHR " becomes "CHR" and matches a package containing "chrome".
            val matches = state.applications.filter {
                it.label.contains(query.trim(), ignoreCase = true) || it.packageName.contains(query.trim(), ignoreCase = true)
            }
            // Uninstalled packages always show as excluded. Toggling one calls
            // setApplicationExcluded(packageName, false), and the row disappears once the store
            // drops it.
            missing.forEach { packageName ->
                ApplicationRow(packageName, stringResource(R.string.routing_app_not_installed), true, enabled) {
                    setApplicationExcluded(packageName, it)
                }
            }
            // Only the first 50 matches are drawn. Uninstalled excluded packages are drawn above
            // them and do not count toward that limit.
            matches.take(MAX_LISTED_APPLICATIONS).forEach { app ->
                ApplicationRow(app.label, app.packageName, app.packageName in excluded, enabled) {
                    setApplicationExcluded(app.packageName, it)
                }
            }
            // The empty message needs both lists to be empty, so a search that matches only an
            // uninstalled exclusion still shows that row.
            if (missing.isEmpty() && matches.isEmpty()) {
                Text(stringResource(R.string.routing_apps_empty), color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // For example, 120 matches draw 50 rows plus this hint, while exactly 50 matches draw
            // all of them and no hint.
            if (matches.size > MAX_LISTED_APPLICATIONS) {
                Text(stringResource(R.string.routing_apps_refine_search), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
            }
        }
    }
}

/** The whole row toggles, so the label and the switch are one control. */
@Composable
private fun ApplicationRow(title: String, subtitle: String, excluded: Boolean, enabled: Boolean, onChange: (Boolean) -> Unit) {
    // The toggleable modifier passes the inverted value to onChange, so tapping an excluded row
    // calls onChange(false). The Switch has a null handler, so it only shows the state.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .toggleable(value = excluded, enabled = enabled, role = Role.Switch, onValueChange = onChange),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(title, fontSize = 14.sp)
            Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
        }
        Switch(checked = excluded, onCheckedChange = null, enabled = enabled)
    }
}

/**
 * Edits a local draft of one manual rule and submits it through onAdd. The list of existing rules
 * comes from the store and is redrawn from it, so added or removed rules appear only when the
 * store emits them.
 */
@Composable
private fun ManualRulesSection(
    rules: List<VpnManualRouteRule>,
    enabled: Boolean,
    onAdd: (String, VpnRouteProtocol, Int, Int, VpnRouteAction) -> Boolean,
    onRemove: (String) -> Boolean,
) {
    // The draft sits outside the expanded branch, like the domain editor's, so hiding keeps it.
    var expanded by remember { mutableStateOf(false) }
    var network by remember { mutableStateOf("") }
    var protocol by remember { mutableStateOf(VpnRouteProtocol.ANY) }
    var action by remember { mutableStateOf(VpnRouteAction.DIRECT) }
    // The ports start as text covering the full range 1 to 65535, so the fields can hold partial
    // input. They are parsed into Ints only when the Add button is pressed.
    var portStart by remember { mutableStateOf("1") }
    var portEnd by remember { mutableStateOf("65535") }
    // Every draft edit below clears this flag, so the error text describes only the last failed
    // Add and disappears as soon as the user changes anything.
    var invalid by remember { mutableStateOf(false) }

    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            Text(stringResource(R.string.routing_rules_title), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Text(stringResource(R.string.routing_rules_summary, rules.size), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
        }
        TextButton(onClick = { expanded = !expanded }) {
            Text(stringResource(if (expanded) R.string.routing_rules_hide else R.string.routing_rules_manage), fontWeight = FontWeight.SemiBold)
        }
    }
    if (!expanded) return

    Text(stringResource(R.string.routing_rules_priority_notice), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
    Text(stringResource(R.string.routing_ip_family_title), fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
    Text(stringResource(R.string.routing_ip_family_notice), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
    // Each row removes its rule by id. The current enabled flag is passed down, so removal is
    // blocked while the VPN is connected.
    rules.forEach { rule -> ManualRuleRow(rule, enabled, onRemove) }

    OutlinedTextField(
        value = network,
        onValueChange = {
            // "255.255.255.255/32" is the longest network text the policy accepts.
            if (it.length <= 18) {
                // An edit that would exceed 18 characters is dropped whole, so pasting a longer
                // text leaves the previous value in the field instead of truncating it.
                network = it
                invalid = false
            }
        },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(stringResource(R.string.routing_rule_network)) },
        enabled = enabled,
        singleLine = true,
    )
    Text(stringResource(R.string.routing_rule_action), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // One chip is drawn for each VpnRouteAction constant in declaration order, and each chip
        // gets equal weight in the row.
        VpnRouteAction.entries.forEach { item ->
            RouteRuleChip(label = routeActionLabel(item), selected = action == item, enabled = enabled, modifier = Modifier.weight(1f)) {
                action = item
                // AUTO carries only TCP, as in the domain editor and RoutingSettingsPolicy.
                if (requiresTcp(item)) protocol = VpnRouteProtocol.TCP
                // Switching the action can force the protocol before invalid is cleared, so the
                // draft never keeps a protocol that the chosen action disallows.
                invalid = false
            }
        }
    }
    Text(stringResource(R.string.routing_rule_protocol), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        VpnRouteProtocol.entries.forEach { item ->
            RouteRuleChip(
                label = item.nativeValue.uppercase(),
                selected = protocol == item,
                enabled = enabled && (!requiresTcp(action) || item == VpnRouteProtocol.TCP),
                modifier = Modifier.weight(1f),
            ) {
                protocol = item
                invalid = false
            }
        }
    }
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // Each port field stores its raw text and clears invalid. Whether the text is a number is
        // checked only by toIntOrNull when Add is pressed.
        RoutePortField(portStart, stringResource(R.string.routing_rule_port_start), enabled, Modifier.weight(1f)) {
            portStart = it
            invalid = false
        }
        RoutePortField(portEnd, stringResource(R.string.routing_rule_port_end), enabled, Modifier.weight(1f)) {
            portEnd = it
            invalid = false
        }
    }
    // This note follows the current draft action, not a saved rule, so it appears as soon as a
    // TCP-only action is selected.
    if (requiresTcp(action)) {
        Text(stringResource(R.string.routing_rule_direct_limit), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
    }
    // The Add button sets this flag when a port does not parse or onAdd returns false. For
    // example, portStart "abc" gives null, onAdd is not called and the error shows. A successful
    // add clears only the network, so the next rule reuses the ports, action and protocol.
    if (invalid) {
        Text(stringResource(R.string.routing_rule_invalid), color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
    }
    // The store checks the network and the port range; a refusal shows the error and keeps the draft.
    OutlinedButton(
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        onClick = {
            val start = portStart.toIntOrNull()
            val end = portEnd.toIntOrNull()
            val added = start != null && end != null && onAdd(network, protocol, start, end, action)
            invalid = !added
            if (added) network = ""
        },
    ) { Text(stringResource(R.string.routing_rule_add)) }
}

/**
 * Draws one saved rule with its action label, protocol and ports. It removes the rule by id, and
 * the Boolean from onRemove is ignored.
 */
@Composable
private fun ManualRuleRow(rule: VpnManualRouteRule, enabled: Boolean, onRemove: (String) -> Boolean) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(rule.network, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                // Equal ports print once, so 443 to 443 shows "443", while 1000 to 2000 shows
                // "1000–2000" with an en dash.
                Text(
                    stringResource(
                        R.string.routing_rule_details,
                        routeActionLabel(rule.action),
                        rule.protocol.nativeValue.uppercase(),
                        if (rule.portStart == rule.portEnd) rule.portStart.toString() else "${rule.portStart}–${rule.portEnd}",
                    ),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                )
            }
            // The row stays on screen after this tap until the store emits a rule list without
            // that id.
            TextButton(enabled = enabled, onClick = { onRemove(rule.id) }) {
                Text(stringResource(R.string.routing_rule_remove))
            }
        }
    }
}

/** A selectable chip for one choice of a rule editor; both rule lists use it. */
@Composable
fun RouteRuleChip(
    label: String,
    selected: Boolean,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // The label is kept to one line so that chips sharing a row by equal weight keep one height.
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { Text(label, maxLines = 1, fontSize = 12.sp) },
        modifier = modifier,
        enabled = enabled,
    )
}

/**
 * This is composable because stringResource needs the composition. The when has no else branch, so
 * adding a VpnRouteAction constant stops compilation until it is given a label here.
 */
@Composable
fun routeActionLabel(action: VpnRouteAction): String = stringResource(
    when (action) {
        VpnRouteAction.VPN -> R.string.routing_action_vpn
        VpnRouteAction.DIRECT -> R.string.routing_action_direct
        VpnRouteAction.AUTO -> R.string.routing_action_auto
        VpnRouteAction.BLOCK -> R.string.routing_action_block
    },
)
