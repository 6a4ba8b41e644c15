/*
 * Immutable snapshot of one realtime match, carrying its status, question timing, current
 * question, players, who has answered, the last reveal and the outcome fields.
 */
package com.renbebex.data

/**
 * The last three parameters have defaults, so callers may omit the winner, forfeits and payouts.
 */
data class RealtimeMatchState(
    val matchId: String,
    val status: RoomStatus,
    val currentQuestion: Int,
    val questionCount: Int,
    val questionStartedAt: Long,
    val questionEndsAt: Long,
    val question: RealtimeMatchQuestion?,
    val players: List<RealtimeMatchPlayer>,
    val answeredAccountIds: Set<String>,
    val lastQuestionResult: RealtimeQuestionResult?,
    val reason: String?,
    val winnerAccountId: String? = null,
    val forfeitedAccountIds: Set<String> = emptySet(),
    val coinPayouts: Map<String, Long> = emptyMap()
)
