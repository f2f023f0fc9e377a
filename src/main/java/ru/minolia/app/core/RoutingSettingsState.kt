package ru.minolia.app.core

/** Routing settings together with whether persisting them failed. */
data class RoutingSettingsState(
    val settings: VpnRoutingSettings = VpnRoutingSettings(),
    /** True when persisting the settings failed. */
    val persistenceFailed: Boolean = false,
)
