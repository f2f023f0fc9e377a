package ru.minolia.app.core

import android.net.Network

/** A resolved server address together with the network it was resolved on. */
internal class ResolvedServerEndpoint(
    val network: Network,
    val serverAddress: String,
)
