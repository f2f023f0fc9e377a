/*
 * Exception with a required message and an optional wrapped cause, which defaults to null.
 */
package ru.minolia.app.core

class ProfileStorageException(
    message: String,
    cause: Throwable? = null,
) : Exception(message, cause)
