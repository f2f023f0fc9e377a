/*
 * Waits for a result through the caller's waitFor in slices of at most 100 ms and rechecks
 * isCurrent before each slice. cancel runs when the request goes stale or the total timeout is
 * spent.
 */
package ru.minolia.app.core

import java.util.concurrent.TimeUnit

/**
 * Waits for a DNS resolution within a finite total timeout, checking for
 * cancellation at least every [CANCELLATION_POLL_NANOS].
 */
internal object ResolutionAwaiter {
    fun await(
        timeoutNanos: Long,
        isCurrent: () -> Boolean,
        cancel: () -> Unit,
        nanoTime: () -> Long = System::nanoTime,
        waitFor: (Long) -> Boolean,
    ): ResolutionWaitResult {
        require(timeoutNanos > 0L) { "DNS timeout must be positive" }
        val startedAt = nanoTime()
        while (true) {
            if (!isCurrent()) {
                cancel()
                return ResolutionWaitResult.CANCELLED
            }
            // Remaining time is always measured from the single start time, so slow slices shorten
            // the later ones.
            val remaining = timeoutNanos - (nanoTime() - startedAt)
            if (remaining <= 0L) {
                cancel()
                return ResolutionWaitResult.TIMED_OUT
            }
            // With 250 ms left, the slices are about 100, 100 and 50 ms; a false result just loops
            // again.
            if (waitFor(minOf(remaining, CANCELLATION_POLL_NANOS))) {
                return ResolutionWaitResult.COMPLETED
            }
        }
    }

    private val CANCELLATION_POLL_NANOS = TimeUnit.MILLISECONDS.toNanos(100)
}
