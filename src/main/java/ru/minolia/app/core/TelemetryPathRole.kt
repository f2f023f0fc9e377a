/*
 * Lists the three role values a path can carry in telemetry.
 */
package ru.minolia.app.core

enum class TelemetryPathRole {
    PRIMARY,
    HOT_STANDBY,
    ACTIVE
}
