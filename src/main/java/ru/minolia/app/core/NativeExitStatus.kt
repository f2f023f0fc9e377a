package ru.minolia.app.core

// Exit status codes reported by the native core.
internal object NativeExitStatus {
    /**
     * Kept in step with nativeExitFailure. Any other code maps to NATIVE_RUNTIME_STOPPED.
     */
    const val REQUESTED = 0
    const val TRANSPORT_CLOSED = 1
    const val TCP_FLOW_EXTRACTION_STOPPED = 2
    const val UDP_FLOW_EXTRACTION_STOPPED = 3
    const val NETSTACK_FAILED = 4
}
