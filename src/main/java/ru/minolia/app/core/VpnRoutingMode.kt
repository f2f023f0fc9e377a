package ru.minolia.app.core

public enum class VpnRoutingMode(public val nativeValue: String) {
    STRICT_VPN(nativeValue = "strict_vpn"),

    AUTO_VPN_PREFERRED(nativeValue = "auto_vpn_preferred"),
    /**
     * The semicolon closes the entry list and is required before the companion object.
     */
    ;

    public companion object {
        /** Missing or unknown persisted values fall back to STRICT_VPN. */
        public fun fromStoredValue(value: String?): VpnRoutingMode =
            entries.firstOrNull { mode -> mode.nativeValue == value } ?: STRICT_VPN
    }
}
