/*
 * Holds completions with call timing and retrieval metadata; the defaults describe an empty,
 * uncached result.
 */
package com.syderix.sberai.completion.lookup

data class CompletionResult(
    val completions: List<TellaVanCompletion> = emptyList(),
    val callTimeMs: Long = 0,
    val incompleteScope: Boolean = false,
    val ragStatus: String = "[]",
    val ragSources: String = "",
    val cached: Boolean = false
) {
    /**
     * Checked by identity, so empty(), though equal in every field, is not failed.
     */
    fun isFailed(): Boolean = this === FAILED

    companion object {

        val FAILED: CompletionResult = CompletionResult()
        fun empty() = CompletionResult(emptyList(), 0)


    }
}
