package com.renbebex.ui

import com.renbebex.data.RealtimeMatchPlayer

// Falls back to the current score, highest first, when the base order ties.
internal class ThenByScoreDescendingComparator(
    private val baseOrder: Comparator<RealtimeMatchPlayer>,
    private val currentScores: Map<String, Int>
) : Comparator<RealtimeMatchPlayer> {
    override fun compare(
        o1: RealtimeMatchPlayer,
        o2: RealtimeMatchPlayer
    ): Int {
        val baseResult: Int = baseOrder.compare(o1, o2)
        // A nonzero base result decides the order; the score is only a tiebreak.
        if (baseResult != 0) return baseResult
        // A player missing from currentScores counts as 0, and passing o2 first puts higher scores
        // first.
        return compareValues(currentScores[o2.accountId] ?: 0, currentScores[o1.accountId] ?: 0)
    }
}
