package ru.minolia.app.core

/**
 * Keeps a network selection together with its binding snapshot.
 */
private data class SelectedUnderlyingNetworkBinding(
    val selection: UnderlyingNetworkSelection,
    val binding: UnderlyingNetworkBindingSnapshot
)
