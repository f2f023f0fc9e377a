/*
 * Reasons a connection code is rejected, each carried inside a parse failure result.
 */
package ru.minolia.app.core

enum class ConnectionCodeError {
    REQUIRED,
    TOO_LONG,
    INVALID_PREFIX,
    INVALID_ENCODING,
    PAYLOAD_TOO_LARGE,
    INVALID_JSON,
    UNKNOWN_FIELD,
    DUPLICATE_FIELD,
    MISSING_FIELD,
    UNSUPPORTED_VERSION,
    INVALID_CONFIGURATION,
}
