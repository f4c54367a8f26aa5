/*
 * Keeps one index type's vectors in a concurrent map keyed by name, alongside a hash of the
 * embedded text, and stores them in a binary file. addEntries embeds only new or changed texts. A
 * session opened by onIndexingStart records every key added, so onIndexingFinish can drop the
 * rest. load reads the file into the map, flush writes it only after a change, and offload empties
 * memory without marking a change.
 */
package com.syderix.sberai.context.embeddings.index.simple

import com.syderix.sberai.context.embeddings.EmbeddingsService
import com.syderix.sberai.context.embeddings.FloatEmbedding
import com.syderix.sberai.context.embeddings.index.IndexKey
import com.syderix.sberai.context.embeddings.index.IndexType
import java.io.DataInputStream
import java.io.DataOutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.concurrent.ConcurrentHashMap

/**
 * The embeddings of one index type in memory, kept in the file [location] between loads. An entry is
 * embedded again only when its text changed; a nearest-neighbour search compares the query vector
 * with every entry.
 */
class SimpleEmbeddingSearchIndex(
    private val type: IndexType,
    private val location: Path,
    elementSerializer: Any?,
    private val embeddingsService: EmbeddingsService,
) {
    /** [textHash] is null for imported entries, whose text is not known. */
    private class Entry(val textHash: Int?, val vector: FloatArray)

    private val entries = ConcurrentHashMap<IndexKey, Entry>()
    /**
     * Holds the keys seen since onIndexingStart; null outside a session.
     */
    @Volatile private var session: MutableSet<IndexKey>? = null
    /**
     * Set by any change to entries and cleared by flush and offload; flush writes only while it is
     * set.
     */
    @Volatile private var dirty = false

    fun addEntries(values: List<Pair<IndexKey, String>>) {
        // Every key counts as seen, changed or not, so unchanged entries survive onIndexingFinish.
        session?.addAll(values.map { it.first })
        // distinctBy keeps the first text of a repeated key. An entry is embedded when it is new
        // or its stored hash differs from the text's hash. Imported entries have no hash and are
        // never re-embedded.
        val changed = values.distinctBy { it.first }
            .filter { (key, text) -> entries[key].let { it == null || it.textHash != null && it.textHash != text.hashCode() } }
        if (changed.isEmpty()) return
        // Vectors are matched to keys by position, so embed must return one vector per text, in
        // order.
        embeddingsService.embed(changed.map { it.second }).forEachIndexed { i, vector ->
            entries[changed[i].first] = Entry(changed[i].second.hashCode(), vector)
        }
        dirty = true
    }

    fun onIndexingStart() {
        session = ConcurrentHashMap.newKeySet()
    }

    /** Drops the entries not added since [onIndexingStart]: their names are gone from the project. */
    fun onIndexingFinish() {
        // retainAll returns true only if it removed something, so an unchanged map is not marked
        // dirty.
        session?.let { seen -> if (entries.keys.retainAll(seen)) dirty = true }
        session = null
    }

    fun getSize(): Int = entries.size

    /**
     * A rough per-entry guess: 64 bytes of overhead, 2 per name character and 4 per float. A
     * 10-character name with 768 floats gives 64 + 20 + 3072 = 3156.
     */
    fun estimateMemoryUsage(): Long = entries.entries.sumOf { 64L + 2L * it.key.name.length + 4L * it.value.vector.size }

    fun export(): List<Pair<String, FloatArray>> = entries.map { (key, entry) -> key.name to entry.vector }

    fun import(embeddings: List<Pair<String, FloatArray>>) {
        embeddings.forEach { (name, vector) -> entries[IndexKey(name)] = Entry(null, vector) }
        dirty = true
    }

    fun clear() {
        entries.clear()
        dirty = true
    }

    /** The [topK] entries most similar to [searchTo], at least [similarityThreshold], most similar first. */
    fun findClosest(searchTo: FloatEmbedding, topK: Int, similarityThreshold: Double): List<ScoredKey<IndexKey>> =
        entries.asSequence()
            .filter { it.value.vector.size == searchTo.values.size }
            .map { ScoredKey(it.key, FloatEmbedding(it.value.vector).similarity(searchTo)) }
            .filter { it.similarity >= similarityThreshold }
            .sortedByDescending { it.similarity }
            .take(topK)
            .toList()

    fun load() {
        if (!Files.exists(location)) return
        DataInputStream(Files.newInputStream(location).buffered()).use { input ->
            repeat(input.readInt()) {
                val key = IndexKey(input.readUTF())
                // The flag tells whether a text hash follows, matching what flush writes.
                val hash = if (input.readBoolean()) input.readInt() else null
                entries[key] = Entry(hash, FloatArray(input.readInt()) { input.readFloat() })
            }
        }
    }

    fun flush() {
        if (!dirty) return
        // Cleared before writing, so a change made during the write marks the index dirty again.
        dirty = false
        Files.createDirectories(location.parent)
        // Writes go to a sibling temp file that then replaces the target, so a write that throws
        // leaves the old file in place.
        val temp = location.resolveSibling("${location.fileName}.tmp")
        DataOutputStream(Files.newOutputStream(temp).buffered()).use { out ->
            val snapshot = entries.entries.toList()
            out.writeInt(snapshot.size)
            for ((key, entry) in snapshot) {
                out.writeUTF(key.name)
                out.writeBoolean(entry.textHash != null)
                entry.textHash?.let(out::writeInt)
                out.writeInt(entry.vector.size)
                entry.vector.forEach(out::writeFloat)
            }
        }
        Files.move(temp, location, StandardCopyOption.REPLACE_EXISTING)
    }

    fun offload() {
        entries.clear()
        dirty = false
    }

    override fun toString() = "SimpleEmbeddingSearchIndex($type, ${entries.size} entries)"
}
