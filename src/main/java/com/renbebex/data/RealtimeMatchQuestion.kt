/*
 * Holds a prompt and its options; unlike QuizQuestion it carries no correct index.
 */
package com.renbebex.data

data class RealtimeMatchQuestion(
    val prompt: String,
    val options: List<String>,
)
