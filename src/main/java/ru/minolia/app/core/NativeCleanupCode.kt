package ru.minolia.app.core

/** Result codes returned by the native VPN cleanup. */
internal object NativeCleanupCode {
    /**
     * Names match NativeCleanupStatus except UNKNOWN.
     */
    const val OK = 0
    const val FAILED = 1
    const val PANICKED = 127
}
