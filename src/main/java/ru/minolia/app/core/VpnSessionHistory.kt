/*
 * Declares the maximum number, 16, of VPN session history records.
 */
package ru.minolia.app.core

public const val MAX_VPN_SESSION_HISTORY_RECORDS: Int = 16
