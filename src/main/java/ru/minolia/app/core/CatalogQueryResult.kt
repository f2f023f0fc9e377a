package ru.minolia.app.core

/**
 * Internal, so InstalledApplicationCatalog can build and read it.
 */
internal data class CatalogQueryResult(val succeeded: Boolean, val candidates: List<InstalledApplicationCandidate>)
