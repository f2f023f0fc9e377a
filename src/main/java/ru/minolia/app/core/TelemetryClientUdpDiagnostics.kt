package ru.minolia.app.core

/**
 * Aggregate UDP counters.
 */
data class TelemetryClientUdpDiagnostics(
    val localQueueDrops: Long,
    val receiveQueueDrops: Long,
    val unknownAssociationDrops: Long,
    val replayDrops: Long,
    val duplicateDrops: Long,
    val tooOldDrops: Long,
    val sequenceGapEstimate: Long,
    val inferredLosses: Long,
    val reorderedRecoveries: Long,
    val flowCapacityDrops: Long,
    val responseBackpressureEvents: Long,
    val pathMigrations: Long,
    val migrationCapacityDrops: Long,
    val datagramSendTimeouts: Long,
    val datagramPartialDeliveryUnknown: Long,
    val datagramRouteQueueDrops: Long,
    val datagramRouteByteDrops: Long,
    val datagramMalformedDrops: Long,
    val datagramExpiredReassemblies: Long,
    val datagramExpiredReassemblyBytes: Long,
    val datagramUnknownRouteDrops: Long,
)
