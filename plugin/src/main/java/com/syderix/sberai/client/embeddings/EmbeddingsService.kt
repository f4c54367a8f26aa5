/*
 * Declares an embedding contract that takes a list of input strings and returns a list of double
 * vectors.
 */
package com.syderix.sberai.client.embeddings

/**
 * Вычисление эмбеддингов.
 */
interface EmbeddingsService {

    fun embed(request: Request): Response

    data class Request(
        val input: List<String>
    )

    data class Response(
        val embeddings: List<DoubleArray>
    )
}
