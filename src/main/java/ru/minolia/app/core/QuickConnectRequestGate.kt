/*
 * Keeps at most one pending quick-connect request as an absolute elapsed-realtime expiry. issue
 * overwrites it with now plus the TTL, and consume swaps it to zero, so at most one caller sees it
 * as fresh.
 */
package ru.minolia.app.core

import android.os.SystemClock
import java.util.concurrent.atomic.AtomicLong

/**
 * Single-use quick-connect request that expires after [REQUEST_TTL_MILLIS]
 * of elapsed realtime.
 */
internal object QuickConnectRequestGate {

    const val REQUEST_TTL_MILLIS = 15_000L

    private val pendingUntilElapsedMillis = AtomicLong(0L)

    fun issue(nowElapsedMillis: Long = SystemClock.elapsedRealtime()) {
        require(nowElapsedMillis >= 0L) { "elapsed realtime must be non-negative" }
        val expiry = nowElapsedMillis.saturatingPlus(REQUEST_TTL_MILLIS)
        pendingUntilElapsedMillis.set(expiry)
    }

    /** Returns true only for a fresh request and consumes it atomically. */
    fun consume(nowElapsedMillis: Long = SystemClock.elapsedRealtime()): Boolean {
        // The slot is cleared before any check, so a stale or rejected request is also used up.
        val expiry = pendingUntilElapsedMillis.getAndSet(0L)
        if (nowElapsedMillis < 0L || expiry == 0L || expiry < nowElapsedMillis) return false
        // Also rejects an expiry too far ahead: issued at 50_000 and checked at 30_000, the
        // request is still 35_000 ms from expiry, more than the TTL.
        return expiry - nowElapsedMillis <= REQUEST_TTL_MILLIS
    }

    internal fun resetForTests() {
        pendingUntilElapsedMillis.set(0L)
    }

    private fun Long.saturatingPlus(delta: Long): Long =
        if (this > Long.MAX_VALUE - delta) Long.MAX_VALUE else this + delta
}
