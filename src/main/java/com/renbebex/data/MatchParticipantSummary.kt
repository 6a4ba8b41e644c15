/*
 * One player's result within a match, stored in MatchSummary.players.
 */
package com.renbebex.data

data class MatchParticipantSummary(
    val accountId: String,
    val displayName: String,
    val score: Int,
    val rank: Int,
    val photoUrl: String? = null
)
