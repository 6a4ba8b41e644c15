/*
 * Immutable record of one question's reveal: the correct option, the answers given, the players
 * and the reveal time.
 */
package com.renbebex.data

data class RealtimeQuestionResult(
    val questionIndex: Int,
    val correctIndex: Int,
    val answers: List<RealtimeMatchAnswer>,
    val players: List<RealtimeMatchPlayer>,
    val revealedAt: Long
)
