/*
 * Checks and normalizes routing settings before use: package names by shape, manual rules by IPv4
 * network and ports, and domain rules by IDN-converted hostname and ports. The create functions
 * return null for anything invalid. Each sanitize function rebuilds every rule through its create
 * function, drops later duplicate ids and caps the count. Excluded packages are sorted before
 * capping, so the 64 kept are the alphabetically first.
 */
package ru.minolia.app.core

import java.net.IDN
import java.util.Locale

/**
 * Validation and sanitizing of routing settings: excluded packages,
 * manual IPv4 rules and domain rules.
 */
object RoutingSettingsPolicy {

    /** Upper bounds on each sanitized list. */
    const val MAX_DOMAIN_RULES = 64
    const val MAX_EXCLUDED_PACKAGES = 64
    const val MAX_MANUAL_RULES = 64

    /** Packages that are always routed directly, outside the VPN. */
    val ALWAYS_DIRECT_PACKAGES: Set<String> = linkedSetOf(
        "com.google.android.projection.gearhead",
        "com.google.android.apps.automotive.templates.host",
    )

    // Shape checks only — an app that passes is not assumed to exist.
    private const val MAX_PACKAGE_NAME_LENGTH = 255
    /**
     * Each dot-separated segment must start with an ASCII letter and continue with letters, digits
     * or underscores.
     */
    private val packageSegment = Regex("[A-Za-z][A-Za-z\\d_]*")

    fun isValidPackageName(packageName: String): Boolean {
        if (packageName.isEmpty()) return false
        if (packageName.length > MAX_PACKAGE_NAME_LENGTH) return false
        if (!packageName.isAscii()) return false
        if (!packageName.contains('.')) return false
        // split keeps empty pieces, so "com..app" or a trailing dot yields an empty segment that
        // fails the regex.
        val segments = packageName.split('.')
        for (segment in segments) {
            if (!packageSegment.matches(segment)) return false
        }
        return true
    }

    /**
     * Keeps valid, distinct package names other than [ownPackage], sorted
     * and capped at [MAX_EXCLUDED_PACKAGES].
     */
    fun sanitizeExcludedPackages(
        packages: Iterable<String>,
        ownPackage: String,
    ): Set<String> = packages.asSequence()
        .filter(::isValidPackageName)
        // The app's own package is never excluded.
        .filterNot { it == ownPackage }
        .distinct()
        .sorted()
        .take(MAX_EXCLUDED_PACKAGES)
        .toCollection(linkedSetOf())

    fun createManualRule(
        id: String,
        network: String,
        protocol: VpnRouteProtocol,
        portStart: Int,
        portEnd: Int,
        action: VpnRouteAction,
    ): VpnManualRouteRule? {
        // Ports must form a range within 1..65535 with the start not after the end, so 443 to 80
        // is rejected; the AUTO action also forces TCP.
        if (
            !isValidRuleId(id) ||
            portStart !in 1..65_535 ||
            portEnd !in portStart..65_535 ||
            (requiresTcp(action) && protocol != VpnRouteProtocol.TCP)
        ) return null

        val normalized = canonicalizeIpv4Network(network) ?: return null
        return VpnManualRouteRule(
            id = id,
            network = normalized,
            protocol = protocol,
            portStart = portStart,
            portEnd = portEnd,
            action = action,
        )
    }

    /**
     * Preserves the input order while deduplicating by the rule identifier
     * and enforcing the rule-count ceiling.
     */
    fun sanitizeManualRules(rules: Iterable<VpnManualRouteRule>): List<VpnManualRouteRule> {
        // Ids are recorded only after a rule validates, so an invalid rule does not block a later
        // valid one with the same id. The first valid rule wins, and the cap counts only the rules
        // kept.
        val identifiers = linkedSetOf<String>()
        return rules.asSequence()
            .mapNotNull { rule ->
                createManualRule(
                    id = rule.id,
                    network = rule.network,
                    protocol = rule.protocol,
                    portStart = rule.portStart,
                    portEnd = rule.portEnd,
                    action = rule.action,
                )
            }
            .filter { identifiers.add(it.id) }
            .take(MAX_MANUAL_RULES)
            .toList()
    }

    fun createDomainRule(
        id: String,
        domain: String,
        includeSubdomains: Boolean,
        protocol: VpnRouteProtocol,
        portStart: Int,
        portEnd: Int,
        action: VpnRouteAction,
    ): VpnDomainRouteRule? {
        if (
            !isValidRuleId(id) ||
            portStart !in 1..65_535 ||
            portEnd !in portStart..65_535 ||
            (requiresTcp(action) && protocol != VpnRouteProtocol.TCP)
        ) return null

        val normalized = canonicalizeDomain(domain) ?: return null
        return VpnDomainRouteRule(
            id = id,
            domain = normalized,
            includeSubdomains = includeSubdomains,
            protocol = protocol,
            portStart = portStart,
            portEnd = portEnd,
            action = action,
        )
    }

    /**
     * Follows the same steps as sanitizeManualRules: domains are canonicalized again, later
     * duplicate ids are dropped and input order is kept.
     */
    fun sanitizeDomainRules(
        rules: Iterable<VpnDomainRouteRule>,
    ): List<VpnDomainRouteRule> {
        val identifiers = linkedSetOf<String>()
        return rules.asSequence()
            .mapNotNull { rule ->
                createDomainRule(
                    id = rule.id,
                    domain = rule.domain,
                    includeSubdomains = rule.includeSubdomains,
                    protocol = rule.protocol,
                    portStart = rule.portStart,
                    portEnd = rule.portEnd,
                    action = rule.action,
                )
            }
            .filter { identifiers.add(it.id) }
            .take(MAX_DOMAIN_RULES)
            .toList()
    }

    /**
     * Converts the domain to lowercase ASCII (IDN) and rejects IPv4
     * literals and malformed labels.
     */
    private fun canonicalizeDomain(value: String): String? {
        // A single trailing dot of a fully qualified name is dropped, so "example.com." becomes
        // "example.com".
        val trimmed = value.trim().removeSuffix(".")
        if (trimmed.isEmpty() || trimmed.length > MAX_DNS_NAME_LENGTH) return null
        val ascii = try {
            // Unicode labels become Punycode, and STD3 rules reject characters other than letters,
            // digits and hyphen. Invalid input throws IllegalArgumentException, which is mapped to
            // null.
            IDN.toASCII(trimmed, IDN.USE_STD3_ASCII_RULES)
                .lowercase(Locale.ROOT)
        } catch (_: IllegalArgumentException) {
            return null
        }
        if (ascii.isEmpty() || ascii.length > MAX_DNS_NAME_LENGTH) return null
        if (canonicalizeIpv4Network(ascii) != null) return null
        val labels = ascii.split('.')
        for (label in labels) {
            if (label.isEmpty() || label.length > MAX_DNS_LABEL_LENGTH) return null
            if (label.first() == '-' || label.last() == '-') return null
            for (character in label) {
                if (!character.isLetterOrDigit() && character != '-') return null
            }
        }
        return ascii
    }

    private fun canonicalizeIpv4Network(value: String): String? {
        val text = value.trim()
        if (text.isEmpty() || text.length > 18 || !text.isAscii()) return null
        val slash = text.split('/', limit = 3)
        if (slash.size > 2) return null

        val octets = slash[0].split('.')
        if (octets.size != 4) return null
        val address = octets.map { octet ->
            if (octet.isEmpty() || octet.any { !it.isDigit() }) return null
            val parsed = octet.toIntOrNull() ?: return null
            if (parsed !in 0..255) return null
            parsed
        }
        val prefix = if (slash.size == 2) {
            val parsed = slash[1].toIntOrNull() ?: return null
            if (parsed !in 0..32) return null
            parsed
        } else 32
        var value32 = address.fold(0L) { accumulator, octet ->
            (accumulator shl 8) or octet.toLong()
        }
        val mask = if (prefix == 0) 0L else 0xffff_ffffL shl (32 - prefix) and 0xffff_ffffL
        value32 = value32 and mask
        val normalizedAddress = listOf(
            (value32 ushr 24) and 0xff,
            (value32 ushr 16) and 0xff,
            (value32 ushr 8) and 0xff,
            value32 and 0xff,
        ).joinToString(".")
        // A bare address gets no suffix, even though it was masked as /32.
        return if (slash.size == 1) normalizedAddress else "$normalizedAddress/$prefix"
    }

    /**
     * The isAscii check is needed because isLetterOrDigit also accepts non-ASCII letters and
     * digits; ids are 1 to 64 characters long.
     */
    private fun isValidRuleId(id: String): Boolean =
        id.isNotEmpty() && id.length <= 64 && id.isAscii() && id.all {
            it.isLetterOrDigit() || it == '-' || it == '_'
        }

    /**
     * Only AUTO rules are limited to TCP; other actions accept any protocol.
     */
    private fun requiresTcp(action: VpnRouteAction): Boolean =
        action == VpnRouteAction.AUTO

    private fun String.isAscii(): Boolean = all { it.code <= 0x7f }
}
