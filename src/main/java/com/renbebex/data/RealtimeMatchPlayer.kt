/*
 * Holds an account id, display name and integer score for one match player.
 */
package com.renbebex.data

data class RealtimeMatchPlayer(
    val accountId: String,
    val displayName: String,
    val score: Int,
)
