/*
 * Loading, Failure, or Ready with the app list; the catalog starts at Loading, then sets Failure
 * or Ready from its single load.
 */
package ru.minolia.app.core

sealed interface InstalledApplicationCatalogState {
    data object Loading : InstalledApplicationCatalogState
    data object Failure : InstalledApplicationCatalogState
    data class Ready(val applications: List<InstalledApplication>) : InstalledApplicationCatalogState
}
