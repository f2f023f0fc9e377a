package ru.minolia.app.core

/**
 * Thrown when the TV link server answers HTTP 429.
 */
class TvLinkBusyException : Exception("TV link server busy")
