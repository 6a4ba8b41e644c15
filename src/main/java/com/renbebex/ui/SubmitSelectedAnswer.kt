/*
 * Passes the match id, question index and chosen option unchanged to the repository's answer
 * submission.
 */
package com.renbebex.ui

import com.renbebex.data.SocketGameRepository

internal suspend fun submitSelectedAnswer(
    repository: SocketGameRepository,
    selectedMatchId: String,
    selectedQuestionIndex: Int,
    choice: Int
) {
    repository.submitMatchAnswer(
        matchId = selectedMatchId,
        questionIndex = selectedQuestionIndex,
        choice = choice
    )
}
