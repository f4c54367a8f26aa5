package com.syderix.sberai.completion.inline

object Utils {
    // Splits a completion into its lines; empty text gives no lines.
    fun asLines(text: String): List<String> = if (text.isEmpty()) emptyList() else text.lines()
}
