/*
 * Holds a fixed set of Long counts as one immutable value, with no logic of its own to fill or
 * update them.
 */
package ru.minolia.app.core

/**
 * As a data class with only val fields, two instances are equal exactly when every count matches,
 * and copy returns a new instance with chosen counts changed.
 */
data class TelemetryGroupUdpDiagnostics(
    val activeAssociations: Long,
    val associationsCreated: Long,
    val pathAttachments: Long,
    val pathMigrations: Long,
    val capacityDrops: Long,
    val conflictingOpens: Long,
    val replayedOpenDrops: Long,
    val staleEpochOpenDrops: Long,
    val nonsequentialEpochOpenDrops: Long,
    val stalePathDrops: Long,
    val staleDatagramEpochDrops: Long,
    val staleClosePathDrops: Long,
    val staleCloseEpochDrops: Long,
    val unknownAssociationDrops: Long,
    val uplinkDuplicateDrops: Long,
    val uplinkTooOldDrops: Long,
    val uplinkReorderedRecoveries: Long,
    val uplinkSequenceGapEstimate: Long,
    val uplinkUnresolvedGapEstimate: Long,
    val uplinkQueueCountDrops: Long,
    val uplinkQueueByteDrops: Long,
    val downlinkQueueCountDrops: Long,
    val downlinkQueueByteDrops: Long,
    val downlinkNoPathDrops: Long,
)
