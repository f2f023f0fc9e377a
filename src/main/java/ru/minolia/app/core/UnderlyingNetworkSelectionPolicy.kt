/*
 * Picks the network a connection should run over, plus an optional second network, from at most 16
 * candidates. select rejects invalid or duplicated input, keeps eligible candidates and narrows
 * them to validated ones when any exist. It then leans toward or away from the previously used
 * network before ordering by active state, transport rank and identifier. selectPair takes
 * select's result as the primary. Only when that primary is validated does it add a validated
 * secondary, favouring the other of Wi-Fi and cellular.
 */
package ru.minolia.app.core

/**
 * Upper bound enforced by select; a list of 17 candidates fails with IllegalArgumentException.
 */
const val MAX_UNDERLYING_NETWORK_CANDIDATES = 16

/**
 * Default settle interval that reconcile uses when only the secondary network changed.
 */
const val SECONDARY_NETWORK_SETTLE_MILLIS = 3_000L

object UnderlyingNetworkSelectionPolicy {
    fun select(
        candidates: List<UnderlyingNetworkCandidate>,
        preferPrevious: Boolean,
    ): UnderlyingNetworkCandidate? {
        // Input is checked before filtering, so an invalid or duplicated candidate fails even when
        // it would be ineligible.
        require(candidates.size <= MAX_UNDERLYING_NETWORK_CANDIDATES) {
            "Too many underlying network candidates"
        }
        candidates.forEach { candidate ->
            require(candidate.stableId >= 0L) { "Underlying network identifier is invalid" }
        }
        require(
            candidates.map(UnderlyingNetworkCandidate::stableId).distinct().size == candidates.size,
        ) { "Underlying network candidates are duplicated" }

        val eligible = candidates.filter(::isEligible)
        if (eligible.isEmpty()) {
            return null
        }
        val validated = eligible.filter(UnderlyingNetworkCandidate::isValidated)
        // Unvalidated eligible networks are considered only when no eligible network is validated.
        val fallbackAllowed = validated.isEmpty()
        val transportCandidates = if (fallbackAllowed) eligible else validated
        // With preferPrevious the previous network wins if it survived filtering; without it,
        // other networks are tried first, and the previous one is used only when it is the sole
        // choice.
        val selectionPool = if (preferPrevious) {
            transportCandidates.filter(UnderlyingNetworkCandidate::isPrevious)
                .ifEmpty { transportCandidates }
        } else {
            transportCandidates.filterNot(UnderlyingNetworkCandidate::isPrevious)
                .ifEmpty { transportCandidates }
        }
        // Example: an active cellular network beats an inactive Ethernet one, because activity is
        // compared before transport.
        return selectionPool.minWithOrNull(candidateComparator())
    }

    fun selectPair(
        candidates: List<UnderlyingNetworkCandidate>,
        preferPrevious: Boolean,
    ): UnderlyingNetworkSelection? {
        val primary = select(candidates, preferPrevious) ?: return null
        // An unvalidated primary never gets a secondary.
        if (!primary.isValidated) {
            return UnderlyingNetworkSelection(primary = primary, secondary = null)
        }
        return UnderlyingNetworkSelection(
            primary = primary,
            secondary = candidates.asSequence()
                .filter(::isEligible)
                .filter(UnderlyingNetworkCandidate::isValidated)
                .filterNot { it.stableId == primary.stableId }
                .minWithOrNull(
                    compareBy<UnderlyingNetworkCandidate> {
                        // Ranks a Wi-Fi and cellular pairing 0, any other different transport 1
                        // and the same transport 2. Ties fall through to the normal comparator,
                        // and preferPrevious plays no part here.
                        secondaryTransportPriority(primary.transport, it.transport)
                    }.then(candidateComparator()),
                ),
        )
    }

    /**
     * Descending on a Boolean puts active networks first, then lower transport rank, then smaller
     * stableId. Because ids are distinct, the order is total.
     */
    private fun candidateComparator(): Comparator<UnderlyingNetworkCandidate> =
        compareByDescending<UnderlyingNetworkCandidate>(
            UnderlyingNetworkCandidate::isActive,
        )
            .thenBy { transportPriority(it.transport) }
            .thenBy(UnderlyingNetworkCandidate::stableId)

    internal fun isEligible(candidate: UnderlyingNetworkCandidate): Boolean {
        return !candidate.isVpnTransport &&
            candidate.hasNotVpnCapability &&
            candidate.hasInternetCapability &&
            candidate.isNotSuspended &&
            !candidate.isCaptivePortal
    }

    internal fun transportPriority(transport: UnderlyingNetworkTransport): Int {
        return when (transport) {
            UnderlyingNetworkTransport.ETHERNET -> 0
            UnderlyingNetworkTransport.WIFI -> 1
            UnderlyingNetworkTransport.CELLULAR -> 2
            UnderlyingNetworkTransport.OTHER -> 3
        }
    }

    internal fun secondaryTransportPriority(
        primary: UnderlyingNetworkTransport,
        candidate: UnderlyingNetworkTransport,
    ): Int {
        return when {
            primary == UnderlyingNetworkTransport.WIFI &&
                candidate == UnderlyingNetworkTransport.CELLULAR -> 0
            primary == UnderlyingNetworkTransport.CELLULAR &&
                candidate == UnderlyingNetworkTransport.WIFI -> 0
            candidate != primary -> 1
            else -> 2
        }
    }
}
