/*
 * Holds the value stored per name in the embedding indexes and turns it back into the entity to
 * embed. The entity built depends on the index the value was read from. Name indexes leave both
 * offsets at zero, and only the body and file indexes set them.
 */
package com.syderix.sberai.context.embeddings.index

import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.indexing.ID
import com.intellij.util.io.DataExternalizer
import com.syderix.sberai.context.index.entities.IndexableClassBody
import com.syderix.sberai.context.index.entities.IndexableClassName
import com.syderix.sberai.context.index.entities.IndexableEntity
import com.syderix.sberai.context.index.entities.IndexableFile
import com.syderix.sberai.context.index.entities.IndexableSymbolBody
import com.syderix.sberai.context.index.entities.IndexableSymbolName
import java.io.DataInput
import java.io.DataOutput

/**
 * What a file-based embedding index keeps for a name in a file: the name and, for bodies, its
 * offsets in the file.
 */
data class EmbeddingIndexValue(val name: String, val startOffset: Int = 0, val endOffset: Int = 0) {
    /**
     * IndexType.of matches the ID against the enum constants and fails for any other index ID.
     * Only the two body kinds turn the offsets into a range.
     */
    fun toIndexableEntity(indexId: ID<*, *>, file: VirtualFile): IndexableEntity = when (IndexType.of(indexId)) {
        IndexType.CLASSES -> IndexableClassName(name)
        IndexType.SYMBOLS -> IndexableSymbolName(name)
        IndexType.FILES -> IndexableFile(name, file)
        IndexType.CLASS_BODIES -> IndexableClassBody(name, file, TextRange(startOffset, endOffset))
        IndexType.SYMBOL_BODIES -> IndexableSymbolBody(name, file, TextRange(startOffset, endOffset))
    }

    /**
     * Stores a value as its name and offsets.
     */
    object Externalizer : DataExternalizer<EmbeddingIndexValue> {
        override fun save(out: DataOutput, value: EmbeddingIndexValue) {
            out.writeUTF(value.name)
            out.writeInt(value.startOffset)
            out.writeInt(value.endOffset)
        }

        /**
         * Fields are read in the order save writes them: name, start offset, end offset.
         */
        override fun read(input: DataInput) = EmbeddingIndexValue(input.readUTF(), input.readInt(), input.readInt())
    }
}
