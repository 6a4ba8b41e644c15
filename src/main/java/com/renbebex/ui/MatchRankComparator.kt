package com.renbebex.ui

import com.renbebex.data.MatchParticipantSummary

class MatchRankComparator : Comparator<MatchParticipantSummary> {
    /**
     * Ascending by rank; equal ranks compare as 0.
     */
    override fun compare(first: MatchParticipantSummary, second: MatchParticipantSummary): Int = compareValues(first.rank, second.rank)
}
