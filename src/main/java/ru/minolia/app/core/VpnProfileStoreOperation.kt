/*
 * Names the store operation a Failure state came from.
 */
package ru.minolia.app.core

enum class VpnProfileStoreOperation { LOAD, SAVE, FORGET }
