package com.renbebex.ui

import com.renbebex.data.MatchParticipantSummary
import kotlin.comparisons.compareValues

class MatchRankComparator : Comparator<MatchParticipantSummary> {
    /**
     * Ascending by rank; compareValues orders a null rank before any other.
     */
    override fun compare(first: MatchParticipantSummary, second: MatchParticipantSummary): Int = compareValues(first.rank, second.rank)
}
