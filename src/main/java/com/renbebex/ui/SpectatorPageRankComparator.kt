package com.renbebex.ui

import com.renbebex.data.PlayerStanding

/** Compares player standings by rank for spectator page sorting. */
class SpectatorPageRankComparator : Comparator<PlayerStanding> {
    /**
     * Ascending by rank; equal ranks return 0, so tie order depends on the sort.
     */
    override fun compare(a: PlayerStanding, b: PlayerStanding): Int =
        compareValues(a.rank, b.rank)
}
