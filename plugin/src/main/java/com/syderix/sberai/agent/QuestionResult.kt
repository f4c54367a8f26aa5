package com.syderix.sberai.agent

/**
 * Answers are string lists, so each entry can carry more than one answer.
 */
data class QuestionResult(
    val answers: List<List<String>>,
)

/** One question's answers as shown and sent back: joined by ", ", empty when unanswered. */
fun formatAnswerText(answers: List<String>?): String = answers.orEmpty().joinToString(", ")
