/*
 * Value record pairing a component's current and latest strings with kind and note text.
 */
package ru.minolia.app.core

data class ProtocolFinding(
    val kind: String,
    val component: String,
    val current: String,
    val latest: String,
    val note: String,
)
