/*
 * Exception signalling that endpoint resolution was cancelled; it carries no message or cause.
 */
package ru.minolia.app.core

internal class EndpointResolutionCancelledException : Exception()
