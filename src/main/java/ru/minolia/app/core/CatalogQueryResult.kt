package ru.minolia.app.core

/**
 * Private to this file, so only code in this file can build or read it.
 */
private data class CatalogQueryResult(val succeeded: Boolean, val candidates: List<InstalledApplicationCandidate>)
