/*
 * Converts between the reranker service's own request and response types and the wire model types
 * that RerankerServiceImpl sends and parses.
 */
@file:JvmName("RerankerServiceImplKt")

package com.syderix.sberai.client.reranker

import com.syderix.sberai.client.RerankerProperties
import com.syderix.sberai.client.reranker.model.RerankerRequest
import com.syderix.sberai.client.reranker.model.RerankerResponse
import com.syderix.sberai.client.reranker.model.RerankerResult

/**
 * Adds the configured model name to the unchanged query and documents.
 */
internal fun RerankerService.Request.toModelRequest(properties: RerankerProperties): RerankerRequest =
    RerankerRequest(
        model = properties.model,
        query = query,
        documents = documents
    )

/**
 * Results keep the order of the response's results list.
 */
internal fun RerankerResponse.toServiceResponse(): RerankerService.Response =
    RerankerService.Response(results = results.map(RerankerResult::toResult))

private fun RerankerResult.toResult(): Result {
    return Result(index, relevanceScore, document)
}
