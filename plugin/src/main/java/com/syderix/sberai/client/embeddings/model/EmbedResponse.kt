/*
 * Embeddings response with one vector per input, model, token usage, id and timestamp; unknown
 * JSON fields are skipped.
 */
package com.syderix.sberai.client.embeddings.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
data class EmbedResponse(
    val data: List<Embedding>,
    val model: String,
    val usage: Usage,
    val id: String,
    val created: Long,
)
