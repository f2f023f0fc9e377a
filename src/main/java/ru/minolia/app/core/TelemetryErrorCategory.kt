/*
 * Fixed set of categories for classifying telemetry client errors.
 */
package ru.minolia.app.core

enum class TelemetryErrorCategory {
    NETWORK,
    TLS,
    AUTHENTICATION,
    POLICY,
    TIMEOUT,
    PROTOCOL,
    RESOURCE_LIMIT,
    INTERNAL,
}
