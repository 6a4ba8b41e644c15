package com.renbebex.data

/**
 * Only standings, roomId and status must be given. The other fields have defaults.
 */
data class SpectatorMatchSnapshot(
    val roomId: String,
    val status: RoomStatus,
    val questionCount: Int = 20,
    val currentQuestion: SpectatorQuestion? = null,
    val standings: List<PlayerStanding>,
    val completedQuestions: List<CompletedQuestionSummary> = emptyList()
)
