package com.syderix.sberai.context.embeddings.index

import com.intellij.util.io.KeyDescriptor
import java.io.DataInput
import java.io.DataOutput

/**
 * Key of the file-based embedding indexes: the entity's name, so one entity per name is embedded.
 */
data class EmbeddingKey(val name: String) {
    /**
     * Stores a key as its name.
     */
    object Descriptor : KeyDescriptor<EmbeddingKey> {
        override fun getHashCode(value: EmbeddingKey) = value.hashCode()
        override fun isEqual(val1: EmbeddingKey, val2: EmbeddingKey) = val1 == val2
        override fun save(out: DataOutput, value: EmbeddingKey) = out.writeUTF(value.name)
        override fun read(input: DataInput) = EmbeddingKey(input.readUTF())
    }
}
