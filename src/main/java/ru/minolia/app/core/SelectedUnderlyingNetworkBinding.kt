/*
 * Pairs an underlying network selection with its binding snapshot.
 */
package ru.minolia.app.core

internal data class SelectedUnderlyingNetworkBinding(
    val selection: UnderlyingNetworkSelection,
    val binding: UnderlyingNetworkBindingSnapshot
)
