/*
 * Orders leaderboard entries by total score, highest first; equal scores compare equal.
 */
package com.renbebex.ui

internal class TotalScoreDescendingComparator : Comparator<LeaderboardEntry> {
    override fun compare(
        o1: LeaderboardEntry,
        o2: LeaderboardEntry
    ): Int {
        return compareValues(o2.totalScore, o1.totalScore)
    }
}
