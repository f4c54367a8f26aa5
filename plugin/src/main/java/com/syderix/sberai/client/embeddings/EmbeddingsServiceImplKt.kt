/*
 * Maps between the service's request and response types and the wire models. The request gains its
 * model name from the properties. The response keeps one DoubleArray per data entry, in the order
 * of data.
 */
@file:JvmName("EmbeddingsServiceImplKt")

package com.syderix.sberai.client.embeddings

import com.syderix.sberai.client.EmbeddingsProperties
import com.syderix.sberai.client.embeddings.model.EmbedRequest
import com.syderix.sberai.client.embeddings.model.EmbedResponse

internal fun EmbeddingsService.Request.toModelRequest(properties: EmbeddingsProperties): EmbedRequest {
    return EmbedRequest(
        input = input,
        model = properties.model,
    )
}

internal fun EmbedResponse.toServiceResponse(): EmbeddingsService.Response {
    return EmbeddingsService.Response(
        embeddings = data.map { it.embedding.toDoubleArray() },
    )
}
