/*
 * Lists the failure kinds an OTA client reports through OtaClientException.
 */
package ru.minolia.app.update

enum class OtaClientError {
    NETWORK_UNAVAILABLE,
    TLS_OR_NETWORK,
    HTTP_STATUS,
    CONTENT_TYPE,
    RESPONSE_TOO_LARGE,
    DEADLINE_EXCEEDED,
    FILE_IO,
    FILE_SIZE_MISMATCH,
    FILE_HASH_MISMATCH,
}
