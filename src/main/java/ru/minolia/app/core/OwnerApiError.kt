/*
 * Failure categories that an owner API call reports through OwnerApiException.
 */
package ru.minolia.app.core

enum class OwnerApiError {
    UNAUTHORIZED, RATE_LIMITED, NETWORK, SERVER,
    INVALID_NAME, LAN_UNAVAILABLE, TOO_MANY_DEVICES, NOT_FOUND,
    INVALID_RULES,
    TV_CODE_NOT_FOUND,
}
