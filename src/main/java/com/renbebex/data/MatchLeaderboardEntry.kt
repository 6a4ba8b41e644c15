/*
 * One leaderboard row. When totalWins is not given, it takes the points value.
 */
package com.renbebex.data

data class MatchLeaderboardEntry(
    val accountId: String,
    val displayName: String,
    val photoUrl: String?,
    val points: Int,
    val totalWins: Int = points
)
