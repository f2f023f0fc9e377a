package ru.minolia.app.core

/** Carries the status reported by a failed native VPN cleanup. */
class NativeCleanupException(
    val status: NativeCleanupStatus,
) : IllegalStateException("Native VPN cleanup failed safely")
