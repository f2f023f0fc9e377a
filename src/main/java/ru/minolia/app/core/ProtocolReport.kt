package ru.minolia.app.core

/**
 * checkedAt is kept as the server's text; it is only shown, never compared.
 */
data class ProtocolReport(
    val status: String,
    val checkedAt: String,
    val findings: List<ProtocolFinding>,
)
