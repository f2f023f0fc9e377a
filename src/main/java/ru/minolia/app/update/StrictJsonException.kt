/*
 * Carries the OtaManifestError that made strict JSON parsing fail.
 */
package ru.minolia.app.update

internal class StrictJsonException(val error: OtaManifestError) : Exception()
