package ru.minolia.app.core

/**
 * Largest unsigned 32-bit value, 4294967295, held in a Long because Int cannot hold it.
 */
private const val UINT_MAX = 0xFFFF_FFFFL

private const val MAX_SESSION_ID_BYTES = 64

public const val MAX_VPN_SESSION_HISTORY_RECORDS: Int = 16
