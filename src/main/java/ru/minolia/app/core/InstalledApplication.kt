/*
 * Holds an installed app's package name together with a non-null display label.
 */
package ru.minolia.app.core

data class InstalledApplication(
    val packageName: String,
    val label: String,
)
