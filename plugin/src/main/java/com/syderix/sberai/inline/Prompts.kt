/*
 * Pairs the rendered system prompt text with the user prompt text.
 */
package com.syderix.sberai.inline

data class Prompts(
    val system: String,
    val user: String,
)
