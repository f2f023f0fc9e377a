/*
 * One address with its prefix length and family; `TunNetworkPlan` checks the length.
 */
package ru.minolia.app.service

data class TunPrefix(
    val address: String,
    val prefixLength: Int,
    val family: TunAddressFamily,
)
