/*
 * One finished match as saved and reloaded by MatchHistoryStore, with winner, stake, coin change
 * and ranked participants.
 */
package com.renbebex.data

/**
 * playedAtEpochMillis defaults to the current time at construction, while load uses 0 when the
 * field is missing.
 */
data class MatchSummary(
    val id: String,
    val roomName: String,
    val score: Int,
    val questionCount: Int = 20,
    val playedAtLabel: String = "Chưa rõ thời gian",
    val playedAtEpochMillis: Long = System.currentTimeMillis(),
    val winnerAccountId: String? = null,
    val winnerDisplayName: String? = null,
    val winnerPhotoUrl: String? = null,
    val playerRank: Int? = null,
    val stakePerPlayer: Long = 0L,
    val coinChange: Long? = null,
    val players: List<MatchParticipantSummary> = emptyList()
)
