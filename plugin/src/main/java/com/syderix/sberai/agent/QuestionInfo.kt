/*
 * Holds one question for the user, with its options and an optional header.
 */
package com.syderix.sberai.agent

data class QuestionInfo(
    val question: String,
    val options: List<QuestionOption>,
    val multiple: Boolean = false,
    val header: String? = null,
)
