/*
 * Maps native creation errors to failure values and builds a plain-text failure report of app
 * version, failure code, Android version and device model. Each free-text field is cut to 80
 * characters, then stripped of control and bidirectional marks, so no field can add lines or
 * reorder the report.
 */
package ru.minolia.app.core

fun nativeCreateFailure(error: Exception): VpnFailure =
    if (error is IllegalArgumentException) {
        VpnFailure.NATIVE_CONFIGURATION_FAILED
    } else {
        VpnFailure.NATIVE_CREATE_FAILED
    }

fun connectionFailureCode(failure: VpnFailure): String =
    failure.name.removePrefix("VPN_")

fun connectionFailureReport(
    failure: VpnFailure,
    version: String,
    androidVersion: String,
    deviceModel: String
): String = buildString {
    append("LIM ")
    append(version.take(80).diagnosticLine())
    append("\nКод: ")
    append(connectionFailureCode(failure))
    append("\nAndroid: ")
    append(androidVersion.take(80).diagnosticLine())
    append("\nУстройство: ")
    append(deviceModel.take(80).diagnosticLine())
}

// Drops control characters and bidirectional embedding/override/isolate marks.
private fun String.diagnosticLine(): String =
    filter { character ->
        !Character.isISOControl(character) &&
            character !in '\u202A'..'\u202E' &&
            character !in '\u2066'..'\u2069'
    }
