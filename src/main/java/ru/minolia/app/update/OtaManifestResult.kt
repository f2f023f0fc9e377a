package ru.minolia.app.update

/** Result of checking an update manifest. */
sealed interface OtaManifestResult {
    /**
     * A result is either Success or Failure; a failure carries no manifest.
     */
    data class Success(val manifest: OtaManifest) : OtaManifestResult

    data class Failure(val error: OtaManifestError) : OtaManifestResult
}
