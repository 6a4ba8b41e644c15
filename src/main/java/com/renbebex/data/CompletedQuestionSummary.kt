/*
 * Holds the results recorded for one finished quiz question.
 */
package com.renbebex.data

data class CompletedQuestionSummary(
    val number: Int,
    val fastestPlayer: String,
    val responseTimeSeconds: Double,
    val revealedCorrectOption: Int,
)
