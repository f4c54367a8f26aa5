/*
 * Base for file-based indexes that map each name declared in a file to a value holding only that
 * name. Subclasses choose the index type, which also supplies the index ID, and decide how names
 * are drawn from the file content.
 */
package com.syderix.sberai.context.embeddings.index

import com.intellij.util.indexing.DataIndexer
import com.intellij.util.indexing.FileBasedIndexExtension
import com.intellij.util.indexing.FileContent
import com.intellij.util.indexing.ID

/**
 * File-based index of the names a file declares, keyed by name, for one [indexType].
 */
abstract class BaseEmbeddingNameIndex : FileBasedIndexExtension<EmbeddingKey, EmbeddingIndexValue>() {
    abstract val indexType: IndexType

    abstract fun names(content: FileContent): List<String>

    override fun getName(): ID<EmbeddingKey, EmbeddingIndexValue> = indexType.toID()

    override fun getKeyDescriptor() = EmbeddingKey.Descriptor

    override fun getValueExternalizer() = EmbeddingIndexValue.Externalizer

    override fun getVersion() = 1

    /**
     * associate collapses a name repeated in one file into a single entry, since its values are
     * identical.
     */
    override fun getIndexer() = DataIndexer<EmbeddingKey, EmbeddingIndexValue, FileContent> { content ->
        names(content).associate { EmbeddingKey(it) to EmbeddingIndexValue(it) }
    }
}
