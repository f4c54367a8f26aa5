package com.syderix.sberai.client.reranker

interface RerankerService {

    /**
     * Sends a request to rank the given [request] query along with documents.
     * Returns a [Response] instance containing results of ranking process.
     */
    fun rank(request: Request): Response

    /**
     * Documents are passed on unchanged; the model name is added from configuration when the
     * request is built.
     */
    data class Request(val query: String, val documents: List<String>)

    /**
     * Represents a response object containing a list of ranking [results].
     */
    data class Response(val results: List<Result>)
}
