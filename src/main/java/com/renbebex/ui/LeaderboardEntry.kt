package com.renbebex.ui

/**
 * Private, so this type is usable only inside this file. photoUrl may be null.
 */
private data class LeaderboardEntry(
    val accountId: String,
    val displayName: String,
    val totalScore: Int,
    val photoUrl: String?,
)
