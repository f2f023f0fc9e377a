/*
 * Turns owner JSON into rules and overview models, and turns rules back into an update. Parsing is
 * lenient: optXxx calls fill absent or mistyped fields with 0, false, empty text or empty lists.
 * Only fields tested with isNull become null. parseRules joins each source URL with its entry in
 * the stats object, and parseOverview builds a sorted device list plus an optional protocol
 * report. toUpdate keeps the editable lists and reduces sources to their URLs.
 */
package ru.minolia.app.core

import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Revision, counts, the refresh flag and per-source stats are dropped, so only the editable
 * settings reach the update.
 */
internal fun OwnerRules.toUpdate(): OwnerRulesUpdate =
    OwnerRulesUpdate(
        direct = direct,
        adBlock = adBlock,
        sources = sources.map(OwnerRuleSource::url),
        blocked = blocked,
        allowed = allowed,
        disabledTransports = disabledTransports,
    )

/**
 * A missing array gives an empty list, and blank entries are dropped, so ["a", "", " "] yields
 * ["a"].
 */
private fun JSONArray?.strings(): List<String> {
    this ?: return emptyList()
    return List(length()) { optString(it) }.filter(String::isNotBlank)
}

internal fun parseRules(json: JSONObject): OwnerRules {
    // Without a stats object, every source gets 0 domains, a fetch time of 0 and no error.
    val stats = json.optJSONObject("stats") ?: JSONObject()
    return OwnerRules(
        revision = json.optLong("revision"),
        direct = json.optJSONArray("direct").strings(),
        adBlock = json.optBoolean("ad_block"),
        sources = json.optJSONArray("sources").strings().map { url ->
            val sourceStats = stats.optJSONObject(url)
            // Stats are looked up by the exact URL string, so a key that differs from the source
            // text gives default stats.
            OwnerRuleSource(
                url = url,
                domains = sourceStats?.optInt("domains") ?: 0,
                fetchedAtSeconds = sourceStats?.optLong("fetched_at") ?: 0,
                error = sourceStats?.takeIf { !it.isNull("error") }?.optString("error").orEmpty().ifBlank { null },
            )
        },
        blocked = json.optJSONArray("blocked").strings(),
        allowed = json.optJSONArray("allowed").strings(),
        blockedTotal = json.optInt("blocked_total"),
        refreshing = json.optBoolean("refreshing"),
        disabledTransports = json.optJSONArray("disabled_transports").strings(),
    )
}

/**
 * telemetryStatus, platform, connectedAtMs and rttMs become null only for an absent or JSON-null
 * field; every other field defaults to empty text, false or zero.
 */
internal fun parseOverview(json: JSONObject): OwnerOverview {
    val server = json.optJSONObject("server") ?: JSONObject()
    val devices = json.optJSONArray("devices") ?: JSONArray()
    val updates = json.optJSONObject("protocol_updates")
    // Non-object device entries are skipped. Devices sort with online ones first, then by name
    // ignoring case. lanAvailable is true only for a present, non-empty value.
    return OwnerOverview(
        serverAddress = server.optString("address"),
        serverResponds = server.optBoolean("limd_responds"),
        telemetryStatus = if (server.isNull("telemetry")) null else server.optString("telemetry"),
        lanAvailable = !server.isNull("lan_network") && server.optString("lan_network").isNotEmpty(),
        devices = List(devices.length()) { index -> devices.optJSONObject(index) }
            .mapNotNull { device ->
                device ?: return@mapNotNull null
                // A device without a transports array gets an empty list.
                val transports = device.optJSONArray("transports") ?: JSONArray()
                OwnerDevice(
                    id = device.optString("id"),
                    name = device.optString("name"),
                    lan = device.optBoolean("lan"),
                    online = device.optBoolean("online"),
                    platform = if (device.isNull("platform")) null else device.optString("platform"),
                    connectedAtMs = if (device.isNull("connected_at_ms")) null else device.optLong("connected_at_ms"),
                    transports = List(transports.length(), transports::optString),
                    uplinkBytes = device.optLong("uplink_bytes"),
                    downlinkBytes = device.optLong("downlink_bytes"),
                    rttMs = if (device.isNull("rtt_ms")) null else device.optLong("rtt_ms"),
                )
            }
            .sortedWith(compareByDescending<OwnerDevice> { it.online }.thenBy { it.name.lowercase(Locale.ROOT) }),
        protocols = updates?.let {
            // A missing findings array gives an empty list.
            val findings = it.optJSONArray("findings") ?: JSONArray()
            // Status defaults to "ok" when absent. Non-object findings are skipped.
            // protocols stays null without the object.
            ProtocolReport(
                status = it.optString("status", "ok"),
                checkedAt = it.optString("checked_at"),
                findings = List(findings.length()) { index -> findings.optJSONObject(index) }
                    .mapNotNull { finding ->
                        finding ?: return@mapNotNull null
                        // Any missing finding field reads as empty text.
                        ProtocolFinding(
                            kind = finding.optString("kind"),
                            component = finding.optString("component"),
                            current = finding.optString("current"),
                            latest = finding.optString("latest"),
                            note = finding.optString("note"),
                        )
                    },
            )
        },
    )
}
