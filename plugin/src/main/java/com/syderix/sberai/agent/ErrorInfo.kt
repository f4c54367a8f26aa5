/*
 * Pairs an error message with a retry flag that defaults to false.
 */
package com.syderix.sberai.agent

data class ErrorInfo(
    val message: String,
    val retriable: Boolean = false
)
