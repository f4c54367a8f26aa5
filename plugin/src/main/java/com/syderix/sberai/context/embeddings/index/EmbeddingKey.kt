package com.syderix.sberai.context.embeddings.index

/**
 * Key of the file-based embedding indexes: the entity's name, so one entity per name is embedded.
 */
data class EmbeddingKey(val name: String)
