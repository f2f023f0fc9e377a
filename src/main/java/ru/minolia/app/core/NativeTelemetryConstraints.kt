/*
 * Range and uniqueness checks for parsed native telemetry; each one fails with
 * IllegalArgumentException through require.
 */
package ru.minolia.app.core

internal object NativeTelemetryConstraints {
    /**
     * 10 × 60 × 1000 = 600000 ms, which is ten minutes.
     */
    private const val MAX_TELEMETRY_RTT_MILLIS: Long = 10 * 60 * 1000

    fun requirePermille(value: Long): Long =
        value.also {
            // Both ends are inclusive, so 0 and 1000 pass and 1001 or -1 throws.
            require(it in 0..1_000) {
                "Native telemetry permille value is out of range"
            }
        }

    fun requireRttMillis(value: Long): Long =
        value.also {
            require(it in 0..MAX_TELEMETRY_RTT_MILLIS) {
                "Native telemetry RTT is out of range"
            }
        }

    fun requireUniqueSessionIdentifiers(
        paths: List<TelemetryPhysicalPath>,
        logicalSessions: List<TelemetryLogicalSession>,
    ) {
        // Duplicates are found by comparing set size with list size: ids [1, 1, 2] give a set of 2
        // against a list of 3, so this throws. Empty lists pass.
        require(paths.map { it.pathId }.toSet().size == paths.size) {
            "Native telemetry contains duplicate physical path identifiers"
        }
        require(logicalSessions.map { it.logicalSessionId }.toSet().size == logicalSessions.size) {
            "Native telemetry contains duplicate logical session identifiers"
        }
    }
}
