/*
 * Request body for an embeddings call: the texts to embed and an optional model.
 */
package com.syderix.sberai.client.embeddings.model

data class EmbedRequest(val input: List<String>, val model: String? = null)
