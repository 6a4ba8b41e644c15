package com.renbebex.data

/**
 * Equality covers every field, so a change in secondsRemaining alone makes two values unequal.
 */
data class SpectatorQuestion(
    val number: Int,
    val prompt: String,
    val options: List<String>,
    val secondsRemaining: Int
)
