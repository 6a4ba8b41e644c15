package com.renbebex.ui

import com.renbebex.data.RealtimeMatchPlayer
import com.renbebex.data.RealtimeMatchState

// Orders players who have not forfeited ahead of those who have.
internal class ForfeitedPlayerComparator(
    private val currentMatch: RealtimeMatchState
) : Comparator<RealtimeMatchPlayer> {
    override fun compare(
        o1: RealtimeMatchPlayer,
        o2: RealtimeMatchPlayer
    ): Int {
        // compareValues orders false before true, so players not in forfeitedAccountIds come
        // first, and two players with the same status compare equal.
        return compareValues(
            currentMatch.forfeitedAccountIds.contains(o1.accountId),
            currentMatch.forfeitedAccountIds.contains(o2.accountId)
        )
    }
}
