/*
 * Keeps VPN routing settings (mode, excluded app packages, manual rules and domain rules) in a
 * private SharedPreferences file and publishes them through a StateFlow. initialize must run
 * first; until it does, every edit returns false because persist finds no preferences. Each
 * synchronized mutator builds a candidate from the current state and hands it to persist. persist
 * sanitizes the candidate through RoutingSettingsPolicy, commits all four keys, and only then
 * replaces the state. Rules are stored as JSON arrays and rebuilt on load through the same policy
 * factories used when adding them.
 */
package ru.minolia.app.core

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object RoutingSettingsStore {
    private const val PREFERENCES_NAME = "lim_vpn_routing_settings_v1"
    private const val KEY_MODE = "routing_mode"
    private const val KEY_EXCLUDED_PACKAGES = "excluded_packages"
    private const val KEY_MANUAL_RULES = "manual_route_rules_v1"
    private const val KEY_DOMAIN_RULES = "domain_route_rules_v1"

    /**
     * Doubles as the initialized flag: non-null means initialize has run, and persist refuses to
     * write while it is null.
     */
    @Volatile
    private var preferences: SharedPreferences? = null
    /**
     * Package name of this app, used to keep it out of the excluded set on load, on write and in
     * setPackageExcluded; it stays empty until initialize.
     */
    private var ownPackage: String = ""
    private val mutableState = MutableStateFlow(RoutingSettingsState())
    val state: StateFlow<RoutingSettingsState> = mutableState.asStateFlow()

    @Synchronized
    fun initialize(context: Context) {
        // Makes initialize run once; later calls, even with another context, change nothing.
        if (preferences != null) return
        val applicationContext = context.applicationContext
        val prefs = applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
        ownPackage = applicationContext.packageName
        // preferences is set before decoding, so even when decoding fails later edits can still
        // commit, and that commit overwrites the unreadable stored values.
        preferences = prefs
        // A RuntimeException or unreadable stored rules leave default settings with persistenceFailed
        // set, and later edits start from those defaults.
        mutableState.value = try {
            val mode = VpnRoutingMode.fromStoredValue(prefs.getString(KEY_MODE, null))
            // Packages read from storage pass the same sanitizer that persist applies, with
            // ownPackage supplied to it.
            val packages = RoutingSettingsPolicy.sanitizeExcludedPackages(
                prefs.getStringSet(KEY_EXCLUDED_PACKAGES, emptySet()).orEmpty(),
                ownPackage
            )
            val manualRules = decodeManualRules(prefs.getString(KEY_MANUAL_RULES, null))
            val domainRules = decodeDomainRules(prefs.getString(KEY_DOMAIN_RULES, null))
            RoutingSettingsState(
                VpnRoutingSettings(
                    mode = mode,
                    excludedPackages = packages,
                    manualRules = manualRules,
                    domainRules = domainRules
                )
            )
        } catch (_: RuntimeException) {
            RoutingSettingsState(persistenceFailed = true)
        } catch (_: JSONException) {
            RoutingSettingsState(persistenceFailed = true)
        }
    }

    @Synchronized
    fun setMode(mode: VpnRoutingMode): Boolean = persist(
        mutableState.value.settings.copy(mode = mode)
    )

    @Synchronized
    fun setPackageExcluded(packageName: String, excluded: Boolean): Boolean {
        // Invalid names and this app's own package are rejected with false before any state or
        // storage change.
        if (!RoutingSettingsPolicy.isValidPackageName(packageName)) return false
        if (packageName == ownPackage) return false
        val current = mutableState.value.settings
        val next = current.excludedPackages.toMutableSet()
        if (excluded) {
            // The cap only blocks new packages: re-adding a package already in a full set passes
            // and persists the unchanged set.
            if (next.size >= RoutingSettingsPolicy.MAX_EXCLUDED_PACKAGES && !next.contains(packageName)) return false
            next += packageName
        } else {
            // Removing a package that is not in the set still persists, so the result is the
            // commit result rather than false.
            next.remove(packageName)
        }
        return persist(current.copy(excludedPackages = next))
    }

    @Synchronized
    fun addManualRule(
        network: String,
        protocol: VpnRouteProtocol,
        portStart: Int,
        portEnd: Int,
        action: VpnRouteAction
    ): Boolean {
        val current = mutableState.value.settings
        // The count limit is checked before a rule is built; createManualRule returning null for
        // invalid input also yields false.
        if (current.manualRules.size >= RoutingSettingsPolicy.MAX_MANUAL_RULES) return false
        val candidate = RoutingSettingsPolicy.createManualRule(
            UUID.randomUUID().toString(),
            network,
            protocol,
            portStart,
            portEnd,
            action
        ) ?: return false
        return persist(current.copy(manualRules = current.manualRules + candidate))
    }

    @Synchronized
    fun removeManualRule(id: String): Boolean {
        val current = mutableState.value.settings
        // An unknown id returns false without touching storage, unlike setPackageExcluded, which
        // still persists when removing an absent package.
        if (current.manualRules.none { it.id == id }) return false
        return persist(current.copy(manualRules = current.manualRules.filterNot { it.id == id }))
    }

    @Synchronized
    fun addDomainRule(
        domain: String,
        includeSubdomains: Boolean,
        protocol: VpnRouteProtocol,
        portStart: Int,
        portEnd: Int,
        action: VpnRouteAction
    ): Boolean {
        val current = mutableState.value.settings
        // Same pattern as addManualRule: count limit first, then a policy-built rule with a fresh
        // random UUID, or false on null.
        if (current.domainRules.size >= RoutingSettingsPolicy.MAX_DOMAIN_RULES) return false
        val candidate = RoutingSettingsPolicy.createDomainRule(
            UUID.randomUUID().toString(),
            domain,
            includeSubdomains,
            protocol,
            portStart,
            portEnd,
            action
        ) ?: return false
        return persist(current.copy(domainRules = current.domainRules + candidate))
    }

    @Synchronized
    fun removeDomainRule(id: String): Boolean {
        val current = mutableState.value.settings
        if (current.domainRules.none { it.id == id }) return false
        return persist(current.copy(domainRules = current.domainRules.filterNot { it.id == id }))
    }

    /**
     * Reads the current value without taking the lock; before initialize it holds the default
     * settings.
     */
    fun snapshot(): VpnRoutingSettings = mutableState.value.settings

    @Synchronized
    private fun persist(candidate: VpnRoutingSettings): Boolean {
        // Without initialize this returns false and leaves the state, including persistenceFailed,
        // unchanged.
        val prefs = preferences ?: return false
        // Sanitizing here keeps the state and the stored data equal to what decoding the stored
        // data would produce.
        val sanitized = candidate.copy(
            excludedPackages = RoutingSettingsPolicy.sanitizeExcludedPackages(
                candidate.excludedPackages,
                ownPackage
            ),
            manualRules = RoutingSettingsPolicy.sanitizeManualRules(candidate.manualRules),
            domainRules = RoutingSettingsPolicy.sanitizeDomainRules(candidate.domainRules)
        )
        val persisted = try {
            // All keys go through one editor, and commit is synchronous, so its result shows
            // whether the write succeeded before the state changes.
            prefs.edit()
                .putString(KEY_MODE, sanitized.mode.nativeValue)
                .putStringSet(KEY_EXCLUDED_PACKAGES, sanitized.excludedPackages)
                .putString(KEY_MANUAL_RULES, encodeManualRules(sanitized.manualRules))
                .putString(KEY_DOMAIN_RULES, encodeDomainRules(sanitized.domainRules))
                .commit()
        } catch (_: RuntimeException) {
            // An exception while encoding or writing counts as a failed commit.
            false
        }
        // On failure the previous settings are kept and the error flag is raised.
        mutableState.value = if (persisted) {
            // A new state is built from the sanitized settings alone, so an earlier
            // persistenceFailed flag is not carried over.
            RoutingSettingsState(sanitized)
        } else {
            mutableState.value.copy(persistenceFailed = true)
        }
        return persisted
    }

    /**
     * Keys match those decodeManualRules reads, and the protocol and action enums are stored by
     * nativeValue.
     */
    private fun encodeManualRules(rules: List<VpnManualRouteRule>): String {
        val array = JSONArray()
        rules.forEach { rule ->
            array.put(
                JSONObject()
                    .put("id", rule.id)
                    .put("network", rule.network)
                    .put("protocol", rule.protocol.nativeValue)
                    .put("port_start", rule.portStart)
                    .put("port_end", rule.portEnd)
                    .put("action", rule.action.nativeValue)
            )
        }
        return array.toString()
    }

    private fun decodeManualRules(encoded: String?): List<VpnManualRouteRule> {
        // A missing or blank value gives no rules, and malformed JSON throws a JSONException that
        // initialize catches.
        if (encoded.isNullOrBlank()) return emptyList()
        val array = JSONArray(encoded)
        val rules = ArrayList<VpnManualRouteRule>(minOf(array.length(), RoutingSettingsPolicy.MAX_MANUAL_RULES))
        // Only the first MAX_MANUAL_RULES entries are read, so a stored array longer than the
        // limit loses its tail.
        for (index in 0 until minOf(array.length(), RoutingSettingsPolicy.MAX_MANUAL_RULES)) {
            val item = array.optJSONObject(index) ?: continue
            // Non-object entries, unknown protocol or action values, and rules that
            // createManualRule rejects are skipped one by one instead of failing the whole load.
            rules += RoutingSettingsPolicy.createManualRule(
                id = item.optString("id"),
                network = item.optString("network"),
                protocol = VpnRouteProtocol.entries.firstOrNull { it.nativeValue == item.optString("protocol") } ?: continue,
                portStart = item.optInt("port_start"),
                portEnd = item.optInt("port_end"),
                action = VpnRouteAction.entries.firstOrNull { it.nativeValue == item.optString("action") } ?: continue
            ) ?: continue
        }
        // A final sanitize pass matches what persist applies before writing.
        return RoutingSettingsPolicy.sanitizeManualRules(rules)
    }

    /**
     * Mirrors encodeManualRules and adds the include_subdomains boolean.
     */
    private fun encodeDomainRules(rules: List<VpnDomainRouteRule>): String {
        val array = JSONArray()
        rules.forEach { rule ->
            array.put(
                JSONObject()
                    .put("id", rule.id)
                    .put("domain", rule.domain)
                    .put("include_subdomains", rule.includeSubdomains)
                    .put("protocol", rule.protocol.nativeValue)
                    .put("port_start", rule.portStart)
                    .put("port_end", rule.portEnd)
                    .put("action", rule.action.nativeValue)
            )
        }
        return array.toString()
    }

    private fun decodeDomainRules(encoded: String?): List<VpnDomainRouteRule> {
        if (encoded.isNullOrBlank()) return emptyList()
        val array = JSONArray(encoded)
        val rules = ArrayList<VpnDomainRouteRule>(minOf(array.length(), RoutingSettingsPolicy.MAX_DOMAIN_RULES))
        // Same limit as manual rules: only the first MAX_DOMAIN_RULES entries are considered.
        for (index in 0 until minOf(array.length(), RoutingSettingsPolicy.MAX_DOMAIN_RULES)) {
            // Invalid entries are skipped as in decodeManualRules, and a missing
            // include_subdomains is read by optBoolean as false.
            val item = array.optJSONObject(index) ?: continue
            rules += RoutingSettingsPolicy.createDomainRule(
                id = item.optString("id"),
                domain = item.optString("domain"),
                includeSubdomains = item.optBoolean("include_subdomains"),
                protocol = VpnRouteProtocol.entries.firstOrNull { it.nativeValue == item.optString("protocol") } ?: continue,
                portStart = item.optInt("port_start"),
                portEnd = item.optInt("port_end"),
                action = VpnRouteAction.entries.firstOrNull { it.nativeValue == item.optString("action") } ?: continue
            ) ?: continue
        }
        return RoutingSettingsPolicy.sanitizeDomainRules(rules)
    }
}
