package com.syderix.sberai.context.token

/**
 * Interface for counting tokens in text
 */
interface TokenCounter {

    /**
     * Returns number of tokens in the given text
     */
    fun count(text: String): Int
}
