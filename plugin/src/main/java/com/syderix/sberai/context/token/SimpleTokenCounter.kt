/*
 * Estimates token counts from text length alone.
 */
package com.syderix.sberai.context.token

class SimpleTokenCounter(
    private val tokenSize: Int,
) : TokenCounter {

    override fun count(text: String): Int {
        // Integer division truncates, so 10 characters with tokenSize 4 gives 2; tokenSize must be
        // nonzero.
        return text.length / tokenSize
    }
}
