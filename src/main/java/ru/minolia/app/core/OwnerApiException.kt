/*
 * Carries an OwnerApiError reason, uses its name as the message, and may hold server-supplied
 * detail.
 */
package ru.minolia.app.core

class OwnerApiException(
    val reason: OwnerApiError,
    val detail: String? = null,
) : Exception(reason.name)
