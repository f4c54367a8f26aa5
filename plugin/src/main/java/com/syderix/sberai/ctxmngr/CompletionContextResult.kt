/*
 * Holds the text gathered before and after the caret for completion.
 */
package com.syderix.sberai.ctxmngr

data class CompletionContextResult(
    val prefix: String,
    val suffix: String
)
