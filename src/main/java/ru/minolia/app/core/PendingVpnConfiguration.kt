/*
 * Holds at most one pending VPN launch config that is shared across threads; replace overwrites
 * any config not yet taken.
 */
package ru.minolia.app.core

import java.util.concurrent.atomic.AtomicReference

object PendingVpnConfiguration {
    private val pending = AtomicReference<VpnLaunchConfig?>(null)

    fun replace(config: VpnLaunchConfig) {
        pending.set(config)
    }

    /**
     * The atomic swap means only one caller can receive each config.
     */
    fun take(): VpnLaunchConfig? = pending.getAndSet(null)

    fun hasPending(): Boolean = pending.get() != null

    fun clear() {
        pending.set(null)
    }
}
