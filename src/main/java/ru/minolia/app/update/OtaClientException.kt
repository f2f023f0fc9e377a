/*
 * An exception that carries exactly one OtaClientError, exposed to callers as error.
 */
package ru.minolia.app.update

class OtaClientException(val error: OtaClientError) : Exception()
