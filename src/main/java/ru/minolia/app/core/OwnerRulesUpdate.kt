/*
 * Editable rule fields without revision, blockedTotal or refreshing; sources are plain strings
 * rather than OwnerRuleSource.
 */
package ru.minolia.app.core

data class OwnerRulesUpdate(
    val direct: List<String>,
    val adBlock: Boolean,
    val sources: List<String>,
    val blocked: List<String>,
    val allowed: List<String>,
    val disabledTransports: List<String> = emptyList(),
)
