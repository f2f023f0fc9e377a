/*
 * Pairs an app's package name with a label that may be absent.
 */
package ru.minolia.app.core

data class InstalledApplicationCandidate(val packageName: String, val label: String?)
