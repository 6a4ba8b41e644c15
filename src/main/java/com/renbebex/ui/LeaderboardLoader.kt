/*
 * Fetches leaderboard entries for a time range given in epoch milliseconds.
 */
package com.renbebex.ui

import com.renbebex.data.MatchLeaderboardEntry
import com.renbebex.data.ServerMatchHistoryRepository

internal suspend fun loadLeaderboard(
    repository: ServerMatchHistoryRepository,
    startEpochMillis: Long,
    endEpochMillis: Long
): List<MatchLeaderboardEntry> {
    // Repository errors reach the caller unchanged.
    return repository.leaderboard(startEpochMillis, endEpochMillis)
}
