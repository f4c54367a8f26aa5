/*
 * A single embedding vector, where index ties it to its input's position in the request.
 */
package com.syderix.sberai.client.embeddings.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
data class Embedding(val embedding: List<Double>, val index: Int)
