/*
 * Turns a stream of proposed selections into committed state, raising the revision on each commit.
 * initial starts at revision 1, and reconcile compares each proposal with the committed pair by
 * stable ids only. A new primary, or a change to or from no network, commits at once. A change of
 * secondary alone stays pending until the same pair has been proposed for the whole settle
 * interval.
 */
package ru.minolia.app.core

object UnderlyingNetworkTransitionPolicy {
    fun initial(selection: UnderlyingNetworkSelection): UnderlyingNetworkSelectionState {
        return UnderlyingNetworkSelectionState(
            availability = UnderlyingNetworkSelectionAvailability.Available(selection),
            revision = 1L,
        )
    }

    fun reconcile(
        previous: UnderlyingNetworkSelectionState,
        proposed: UnderlyingNetworkSelection?,
        elapsedRealtimeMillis: Long,
        secondarySettleMillis: Long = SECONDARY_NETWORK_SETTLE_MILLIS,
    ): UnderlyingNetworkSelectionState {
        require(elapsedRealtimeMillis >= 0L) { "Elapsed realtime is invalid" }
        require(secondarySettleMillis > 0L) {
            "Secondary settle interval must be positive"
        }

        val availability = proposed?.let(UnderlyingNetworkSelectionAvailability::Available)
            ?: UnderlyingNetworkSelectionAvailability.NoEligibleNetwork
        // Re-proposing the committed pair drops any pending secondary change without raising the
        // revision. Updated flags on the same networks are not stored.
        if (previous.availability.samePair(availability)) {
            return previous.copy(pendingAvailability = null, pendingSinceElapsedMillis = null)
        }

        val previousSelection = previous.availability.selectionOrNull()
        if (proposed == null || previousSelection == null ||
            previousSelection.primary.stableId != proposed.primary.stableId) {
            return commit(previous, availability)
        }

        // Same primary, only the secondary changed: wait until the change has settled.
        val pendingSince = previous.pendingAvailability
            ?.takeIf { it.samePair(availability) }
            ?.let { previous.pendingSinceElapsedMillis }
            ?: elapsedRealtimeMillis
        // With 3000 ms, a change pending since 10000 stays pending at 12500 and commits at 13000.
        // A different pair restarts the wait from the current time.
        return if (elapsedRealtimeMillis - pendingSince >= secondarySettleMillis) {
            commit(previous, availability)
        } else {
            previous.copy(
                pendingAvailability = availability,
                pendingSinceElapsedMillis = pendingSince,
            )
        }
    }

    private fun commit(
        previous: UnderlyingNetworkSelectionState,
        availability: UnderlyingNetworkSelectionAvailability,
    ): UnderlyingNetworkSelectionState {
        // Fails with IllegalStateException instead of letting the revision overflow to a negative
        // value.
        check(previous.revision < Long.MAX_VALUE) {
            "Underlying network binding revision is exhausted"
        }
        // A commit always clears any pending change.
        return UnderlyingNetworkSelectionState(
            availability = availability,
            revision = previous.revision + 1L,
        )
    }

    private fun UnderlyingNetworkSelectionAvailability.samePair(
        other: UnderlyingNetworkSelectionAvailability,
    ): Boolean {
        val left = selectionOrNull()
        val right = other.selectionOrNull()
        // Only stable ids are compared, so two selections of the same networks with different
        // flags count as equal.
        return if (left != null && right != null) {
            left.primary.stableId == right.primary.stableId &&
                left.secondary?.stableId == right.secondary?.stableId
        } else {
            left == null && right == null
        }
    }

    private fun UnderlyingNetworkSelectionAvailability.selectionOrNull(): UnderlyingNetworkSelection? {
        return when (this) {
            is UnderlyingNetworkSelectionAvailability.Available -> selection
            UnderlyingNetworkSelectionAvailability.NoEligibleNetwork -> null
        }
    }
}
