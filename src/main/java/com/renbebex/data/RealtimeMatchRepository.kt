/*
 * Extends GameRepository with observable match state, a call to start a match and a call to submit
 * answers.
 */
package com.renbebex.data

import kotlinx.coroutines.flow.StateFlow

interface RealtimeMatchRepository : GameRepository {
    val matchState: StateFlow<RealtimeMatchState?>

    fun startRealtimeMatch(roomId: String, accountId: String)

    /**
     * Takes a non-null choice, though RealtimeMatchAnswer allows a null one.
     */
    fun submitMatchAnswer(matchId: String, questionIndex: Int, choice: Int)
}
