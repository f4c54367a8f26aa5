package com.syderix.sberai.agent

/**
 * Answers are string lists, so each entry can carry more than one answer.
 */
data class QuestionResult(
    val answers: List<List<String>>,
)
