/*
 * Failure categories, carried to the UI through OtaUpdateState.Failure.
 */
package ru.minolia.app.update

enum class OtaUpdateError {
    NETWORK,
    MANIFEST,
    SIGNATURE,
    FILE,
    PACKAGE,
    PERMISSION,
    INSTALLER,
    CANCELLED,
    CONFIGURATION,
}
