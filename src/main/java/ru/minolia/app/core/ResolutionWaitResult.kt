package ru.minolia.app.core

/** Outcome of [ResolutionAwaiter.await]. */
internal enum class ResolutionWaitResult {
    COMPLETED,
    CANCELLED,
    TIMED_OUT,
}
