/*
 * Holds a prompt, its list of options and an integer correctIndex, with no range check here.
 */
package com.renbebex.data

data class QuizQuestion(
    val prompt: String,
    val options: List<String>,
    val correctIndex: Int,
)
