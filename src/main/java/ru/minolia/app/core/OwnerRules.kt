/*
 * Immutable snapshot of owner rules tagged with a revision; disabledTransports defaults to an
 * empty list when omitted.
 */
package ru.minolia.app.core

data class OwnerRules(
    val revision: Long,
    val direct: List<String>,
    val adBlock: Boolean,
    val sources: List<OwnerRuleSource>,
    val blocked: List<String>,
    val allowed: List<String>,
    val blockedTotal: Int,
    val refreshing: Boolean,
    val disabledTransports: List<String> = emptyList(),
)
