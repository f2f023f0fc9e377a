/*
 * Decides whether a failed VPN session or reconnect attempt gets another try, and how long to wait
 * before it. Each of the three entry points checks its level argument and then calls next. next
 * returns null for failures that are not retryable. Otherwise it raises the level by one, caps it
 * at five, and reads the delay for that level from the table. Callers then add bounded jitter
 * through delayWithJitter.
 */
package ru.minolia.app.service

import ru.minolia.app.core.VpnFailure

/**
 * Strict retry boundary for the complete native transport session.
 *
 * The policy has only a bounded five-step backoff.
 */
object VpnReconnectPolicy {

    /**
     * afterInitialAttemptFailure returns null once failedAttempt reaches this value. Failed
     * attempts 0 and 1 still get plans at levels 1 and 2, and a third failure ends the initial
     * connect.
     */
    const val INITIAL_CONNECT_MAX_RETRIES: Int = 2

    // Fixed 1s/2s/4s/8s/15s sequence. The caller's jitter is added later and
    // remains bounded by MAX_JITTER_MILLIS.
    private val delaysMillis = longArrayOf(1_000, 2_000, 4_000, 8_000, 15_000)

    /**
     * This must match the size of delaysMillis, because next reads delaysMillis[attempt - 1] with
     * attempt capped at this value.
     */
    const val MAX_BACKOFF_LEVEL: Int = 5

    private val retryableFailures = setOf(
        VpnFailure.NETWORK_UNAVAILABLE,
        VpnFailure.DNS_RESOLUTION_FAILED,
        VpnFailure.DNS_RESOLUTION_TIMEOUT,
        VpnFailure.SERVER_UNREACHABLE,
        VpnFailure.TRANSPORT_SESSION_CLOSED,
    )

    /**
     * A session that stayed up at least this long restarts the backoff sequence.
     * Shorter sessions continue the current consecutive failure sequence.
     */
    const val STABLE_SESSION_RESET_MILLIS: Long = 30_000

    fun afterTerminalFailure(
        failure: VpnFailure,
        attemptsUsed: Int,
        sessionUptimeMillis: Long,
    ): VpnReconnectPlan? {
        require(attemptsUsed in 0..MAX_BACKOFF_LEVEL) {
            "Reconnect backoff level is invalid"
        }
        require(sessionUptimeMillis >= 0) { "Session uptime is invalid" }
        // For example, attemptsUsed 3 with 10 s of uptime keeps baseline 3, which gives attempt 4
        // and 8000 ms. With 40 s of uptime the baseline resets to 0, which gives attempt 1 and
        // 1000 ms.
        val baseline = if (sessionUptimeMillis >= STABLE_SESSION_RESET_MILLIS) {
            0
        } else {
            attemptsUsed
        }
        return next(failure, baseline)
    }

    fun afterAttemptFailure(
        failure: VpnFailure,
        failedAttempt: Int,
    ): VpnReconnectPlan? {
        // Level 0 is rejected here, while the terminal and initial entry points accept it.
        require(failedAttempt in 1..MAX_BACKOFF_LEVEL) {
            "Failed reconnect level is invalid"
        }
        return next(failure, failedAttempt)
    }

    fun afterInitialAttemptFailure(
        failure: VpnFailure,
        failedAttempt: Int,
    ): VpnReconnectPlan? {
        require(failedAttempt in 0..MAX_BACKOFF_LEVEL) {
            "Failed reconnect level is invalid"
        }
        if (failedAttempt >= INITIAL_CONNECT_MAX_RETRIES) return null
        return next(failure, failedAttempt)
    }

    fun isRetryable(failure: VpnFailure): Boolean = failure in retryableFailures

    fun delayWithJitter(
        plan: VpnReconnectPlan,
        jitterMillis: Long,
    ): Long {
        // The result lies between the base delay and the base plus 250 ms, for example 4000 to
        // 4250 ms at level 3.
        require(jitterMillis in 0..MAX_JITTER_MILLIS) { "Reconnect jitter is invalid" }
        return plan.baseDelayMillis + jitterMillis
    }

    private fun next(
        failure: VpnFailure,
        baseline: Int,
    ): VpnReconnectPlan? {
        if (!isRetryable(failure)) return null

        // The cap keeps repeated failures at level 5 and 15000 ms instead of indexing past the
        // table; baseline 5 still yields attempt 5.
        val attempt = (baseline + 1).coerceAtMost(MAX_BACKOFF_LEVEL)
        return VpnReconnectPlan(
            attempt = attempt,
            baseDelayMillis = delaysMillis[attempt - 1],
        )
    }

    const val MAX_JITTER_MILLIS: Long = 250
}
