package ru.minolia.app.core

/** What one poll tells the screen to do next. */
sealed interface TvLinkPoll {
    /** Keep showing the code and keep waiting. */
    data object Pending : TvLinkPoll

    /** Keep waiting, but lengthen the interval first. */
    data object SlowDown : TvLinkPoll

    /** Terminal: the session is over. */
    data object Expired : TvLinkPoll
    data object Denied : TvLinkPoll

    /** The device authorized us. */
    class Approved(val packageText: String, val name: String) : TvLinkPoll {
        /**
         * Overridden so logging or printing a poll result shows the name but never packageText.
         */
        override fun toString(): String =
            "Approved(name=$name, package=[REDACTED])"
    }
}
