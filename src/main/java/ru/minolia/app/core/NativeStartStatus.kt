package ru.minolia.app.core

// Start status codes reported by the native core.
internal object NativeStartStatus {
    const val OK = 0
    /**
     * Codes 1 to 3 are not defined here and map to NATIVE_START_FAILED.
     */
    const val SERVER_UNREACHABLE = 4
    const val TLS_FAILED = 5
    const val AUTHENTICATION_FAILED = 6
    const val SOCKET_PROTECTION_FAILED = 7
    const val NETSTACK_FAILED = 8
    const val CONFIGURATION_FAILED = 9
}
