package com.renbebex.ui

/**
 * Data class, so equality and copy() cover every field, including totalWins.
 */
internal data class RankEntry(
    val accountId: String,
    val displayName: String,
    val photoUrl: String?,
    val points: Int,
    /** Defaults to [points] when not given. */
    val totalWins: Int = points,
)
