package ru.minolia.app.service

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Monotonic service lifecycle gate for asynchronous work.
 *
 * Every operation gets a generation; a newer generation or [destroy]
 * makes older ones stale.
 */
internal class LifecycleGate {
    private val generation = AtomicLong()
    private val destroyed = AtomicBoolean(false)

    fun nextGeneration(): Long = generation.incrementAndGet()

    fun isCurrent(expectedGeneration: Long): Boolean {
        return !destroyed.get() && generation.get() == expectedGeneration
    }

    fun isDestroyed(): Boolean = destroyed.get()

    fun destroy(): Boolean {
        // Only the first call succeeds; later calls return false and leave the generation
        // unchanged.
        if (!destroyed.compareAndSet(false, true)) return false
        // The bump also makes stale any caller that compares only the generation number.
        generation.incrementAndGet()
        return true
    }
}
