/*
 * Exception reporting a failed endpoint resolution, carrying the VpnFailure that describes why.
 */
package ru.minolia.app.core

internal class EndpointResolutionException(
    val failure: VpnFailure,
) : Exception()
