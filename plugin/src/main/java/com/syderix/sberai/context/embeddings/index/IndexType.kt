package com.syderix.sberai.context.embeddings.index

import com.intellij.util.indexing.ID

/**
 * The kinds of embedding index; each has its file-based index of the entities to embed and its own
 * storage, named after the constant.
 */
enum class IndexType {
    CLASSES, SYMBOLS, FILES, CLASS_BODIES, SYMBOL_BODIES;

    private val id: ID<EmbeddingKey, EmbeddingIndexValue> = ID.create("tellavan.embeddings.${name.lowercase()}")

    fun toID(): ID<EmbeddingKey, EmbeddingIndexValue> = id

    companion object {
        fun of(id: ID<*, *>): IndexType = entries.first { it.id == id }
    }
}
