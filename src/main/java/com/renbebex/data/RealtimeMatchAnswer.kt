/*
 * Records one account's answer: a nullable choice, so an answer may carry no choice, plus a
 * correct flag.
 */
package com.renbebex.data

data class RealtimeMatchAnswer(
    val accountId: String,
    val choice: Int?,
    val correct: Boolean,
)
