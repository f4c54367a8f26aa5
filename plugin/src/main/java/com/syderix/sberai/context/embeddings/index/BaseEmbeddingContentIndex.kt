package com.syderix.sberai.context.embeddings.index

import com.intellij.openapi.util.TextRange
import com.intellij.util.indexing.DataIndexer
import com.intellij.util.indexing.FileBasedIndexExtension
import com.intellij.util.indexing.FileContent
import com.intellij.util.indexing.ID

/**
 * File-based index of named pieces of a file's text (bodies, or the whole file), keyed by name, with
 * their offsets, for one [indexType].
 */
abstract class BaseEmbeddingContentIndex : FileBasedIndexExtension<EmbeddingKey, EmbeddingIndexValue>() {
    abstract val indexType: IndexType

    abstract fun bodies(content: FileContent): List<Pair<String, TextRange>>

    override fun getName(): ID<EmbeddingKey, EmbeddingIndexValue> = indexType.toID()

    override fun getKeyDescriptor() = EmbeddingKey.Descriptor

    override fun getValueExternalizer() = EmbeddingIndexValue.Externalizer

    override fun getVersion() = 1

    override fun getIndexer() = DataIndexer<EmbeddingKey, EmbeddingIndexValue, FileContent> { content ->
        bodies(content).associate { (name, range) -> EmbeddingKey(name) to EmbeddingIndexValue(name, range.startOffset, range.endOffset) }
    }
}
