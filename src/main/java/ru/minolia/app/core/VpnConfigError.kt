package ru.minolia.app.core

/** Reason that blocks a VPN launch. */
enum class VpnConfigError {
    /**
     * The order follows validate(): address, then name, then token ID, then token.
     */
    SERVER_ADDRESS_REQUIRED,
    SERVER_ADDRESS_INVALID,
    SERVER_ADDRESS_NOT_PUBLIC,
    SERVER_NAME_REQUIRED,
    SERVER_NAME_INVALID,
    TOKEN_ID_REQUIRED,
    TOKEN_ID_INVALID,
    TOKEN_REQUIRED,
    TOKEN_INVALID
}
