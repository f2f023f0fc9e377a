/*
 * Renders a collapsible settings section that lists domain routing rules and holds a form for
 * adding a new one. The form's fields live in remembered state at the top of the composable, and
 * every edit clears the `invalid` flag so that a stale error does not stay on screen. The add
 * button parses the two port strings, hands all fields to `onAdd`, and relies on its Boolean
 * result to either clear the domain or show the error. Rows remove rules by id through `onRemove`,
 * and `requiresTcp` ties the AUTO action to TCP across the chips, the protocol state and the
 * notice text.
 */
package ru.minolia.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.minolia.app.R
import ru.minolia.app.core.VpnDomainRouteRule
import ru.minolia.app.core.VpnRouteAction
import ru.minolia.app.core.VpnRouteProtocol

/**
 * Upper bound on typed domain length; 253 is the longest textual DNS name.
 */
private const val MAX_DOMAIN_INPUT_LENGTH = 253

@Composable
fun DomainRoutingRulesSection(
    rules: List<VpnDomainRouteRule>,
    enabled: Boolean,
    onAdd: (String, Boolean, VpnRouteProtocol, Int, Int, VpnRouteAction) -> Boolean,
    onRemove: (String) -> Boolean,
) {
    // The form state uses `remember`, not `rememberSaveable`, so it survives recomposition and
    // collapsing but not a configuration change. Ports start at 1 and 65535, the full port range.
    var expanded by remember { mutableStateOf(false) }
    var domain by remember { mutableStateOf("") }
    var includeSubdomains by remember { mutableStateOf(true) }
    var protocol by remember { mutableStateOf(VpnRouteProtocol.TCP) }
    var action by remember { mutableStateOf(VpnRouteAction.VPN) }
    var portStart by remember { mutableStateOf("1") }
    var portEnd by remember { mutableStateOf("65535") }
    var invalid by remember { mutableStateOf(false) }

    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                text = stringResource(R.string.routing_domains_title),
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // The summary string is formatted with the current rule count, so it updates whenever
            // the `rules` list changes.
            Text(
                text = stringResource(R.string.routing_domains_summary, rules.size),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp,
            )
        }
        TextButton(onClick = { expanded = !expanded }) {
            Text(
                text = stringResource(
                    if (expanded) R.string.routing_domains_hide else R.string.routing_domains_manage,
                ),
                fontWeight = FontWeight.SemiBold,
            )
        }
    }

    // The list and form are composed only while expanded. Because their state is declared above
    // this block, collapsing and reopening keeps a half-typed entry.
    if (expanded) {
        Text(
            text = stringResource(R.string.routing_domains_notice),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
            lineHeight = 17.sp,
        )
        rules.forEach { rule ->
            DomainRuleRow(rule, enabled, onRemove)
        }

        OutlinedTextField(
            value = domain,
            onValueChange = {
                if (it.length <= MAX_DOMAIN_INPUT_LENGTH) {
                    // An edit that would exceed the limit is dropped whole, not truncated. For
                    // example, pasting text that makes the value 254 characters leaves `domain` as
                    // it was.
                    domain = it
                    invalid = false
                }
            },
            modifier = Modifier.fillMaxWidth(),
            label = DomainRuleLambdas.domainNameLabel,
            placeholder = DomainRuleLambdas.exampleDomainLabel,
            enabled = enabled,
            singleLine = true,
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = stringResource(R.string.routing_domain_subdomains),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    text = stringResource(R.string.routing_domain_subdomains_description),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                )
            }
            Switch(
                checked = includeSubdomains,
                enabled = enabled,
                onCheckedChange = {
                    includeSubdomains = it
                    invalid = false
                },
            )
        }
        Text(
            text = stringResource(R.string.routing_rule_action),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // One chip per action, in enum declaration order, each taking an equal share of the
            // row width.
            VpnRouteAction.entries.forEach { item ->
                RouteRuleChip(
                    label = routeActionLabel(item),
                    selected = action == item,
                    enabled = enabled,
                    modifier = Modifier.weight(1f),
                ) {
                    action = item
                    // Picking an action that requires TCP forces the protocol back to TCP.
                    // Otherwise a UDP selection made earlier would stay selected while its chip is
                    // disabled below.
                    if (requiresTcp(item)) protocol = VpnRouteProtocol.TCP
                    invalid = false
                }
            }
        }
        Text(
            text = stringResource(R.string.routing_rule_protocol),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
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
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // RoutePortField only lets through up to five digits. Values like 99999, or a start
            // above the end, still reach `onAdd`, and this section does no range check of its own.
            RoutePortField(portStart, stringResource(R.string.routing_rule_port_start), enabled, Modifier.weight(1f)) {
                portStart = it
                invalid = false
            }
            RoutePortField(portEnd, stringResource(R.string.routing_rule_port_end), enabled, Modifier.weight(1f)) {
                portEnd = it
                invalid = false
            }
        }
        // The limitation notice appears only for actions that `requiresTcp` reports as TCP-only.
        if (requiresTcp(action)) {
            Text(
                text = stringResource(R.string.routing_domain_direct_limit),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
                lineHeight = 17.sp,
            )
        }
        if (invalid) {
            Text(
                text = stringResource(R.string.routing_domain_invalid),
                color = MaterialTheme.colorScheme.error,
                fontSize = 12.sp,
            )
        }
        // An empty port field makes `toIntOrNull` return null, so the `&&` short-circuits, `onAdd`
        // is not called, and the error shows. On success only the domain is cleared; the subdomain
        // switch, action, protocol and ports carry over to the next entry. The domain is passed
        // exactly as typed.
        OutlinedButton(
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
            onClick = {
                val start = portStart.toIntOrNull()
                val end = portEnd.toIntOrNull()
                val added = start != null && end != null &&
                    onAdd(domain, includeSubdomains, protocol, start, end, action)
                invalid = !added
                if (added) domain = ""
            },
            content = DomainRuleLambdas.addRuleLabel,
        )
    }
}

@Composable
private fun DomainRuleRow(
    rule: VpnDomainRouteRule,
    enabled: Boolean,
    onRemove: (String) -> Boolean,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                // When subdomains are included, the title appends a fixed suffix to the domain.
                Text(
                    text = if (rule.includeSubdomains) "${rule.domain} + поддомены" else rule.domain,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    text = stringResource(
                        R.string.routing_rule_details,
                        routeActionLabel(rule.action),
                        rule.protocol.nativeValue.uppercase(),
                        if (rule.portStart == rule.portEnd) {
                            rule.portStart.toString()
                        } else {
                            "${rule.portStart}–${rule.portEnd}"
                        },
                    ),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                )
            }
            TextButton(
                enabled = enabled,
                onClick = { onRemove(rule.id) },
                content = DomainRuleLambdas.removeRuleLabel,
            )
        }
    }
}

/**
 * A digits-only port input shared within the module. The parent owns the value and receives
 * accepted edits through `onChange`.
 */
@Composable
internal fun RoutePortField(
    value: String,
    label: String,
    enabled: Boolean,
    modifier: Modifier,
    onChange: (String) -> Unit,
) {
    OutlinedTextField(
        value = value,
        onValueChange = { candidate ->
            if (candidate.length <= 5 && candidate.all { it.isDigit() }) {
                onChange(candidate)
            }
        },
        modifier = modifier,
        label = { Text(label) },
        singleLine = true,
        enabled = enabled,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
    )
}

/**
 * Only AUTO is treated as TCP-only. This one check drives the protocol reset, the disabled
 * protocol chips and the limitation notice.
 */
internal fun requiresTcp(action: VpnRouteAction): Boolean = action == VpnRouteAction.AUTO

/**
 * Holds the composable slot lambdas as singleton values, so the same instances are passed on every
 * recomposition.
 */
private object DomainRuleLambdas {
    internal val domainNameLabel: @Composable () -> Unit = { Text(stringResource(R.string.routing_domain_name)) }

    /**
     * The placeholder is a fixed example domain and does not come from string resources.
     */
    internal val exampleDomainLabel: @Composable () -> Unit = { Text("4pda.to") }

    /**
     * Typed with a RowScope receiver because `OutlinedButton` and `TextButton` take their content
     * in a RowScope.
     */
    internal val addRuleLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.routing_domain_add)) }

    internal val removeRuleLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.routing_rule_remove)) }
}
