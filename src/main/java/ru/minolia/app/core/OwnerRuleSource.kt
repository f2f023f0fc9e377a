/*
 * Records a rule source URL, its domain count, fetch time in seconds and an optional error.
 */
package ru.minolia.app.core

data class OwnerRuleSource(
    val url: String,
    val domains: Int,
    val fetchedAtSeconds: Long,
    val error: String?
)
