/*
 * Pairs a player's account id and display name with an integer score and rank.
 */
package com.renbebex.data

data class PlayerStanding(
    val accountId: String,
    val displayName: String,
    val score: Int,
    val rank: Int,
)
