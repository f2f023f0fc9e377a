/*
 * Outcome of a native VPN cleanup; UNKNOWN is the only name without a NativeCleanupCode constant.
 */
package ru.minolia.app.core

enum class NativeCleanupStatus { OK, FAILED, PANICKED, UNKNOWN }
