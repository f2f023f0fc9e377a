/*
 * Outcome of parsing a code: a launch config or one error.
 */
package ru.minolia.app.core

sealed interface ConnectionCodeParseResult {
    class Success(val config: VpnLaunchConfig) : ConnectionCodeParseResult
    class Failure(val error: ConnectionCodeError) : ConnectionCodeParseResult
}
