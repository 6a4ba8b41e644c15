package com.renbebex.ui

/**
 * One leaderboard row in the order RANK shows; photoUrl may be null.
 */
internal data class LeaderboardEntry(
    val accountId: String,
    val displayName: String,
    val totalScore: Int,
    val photoUrl: String?,
)
