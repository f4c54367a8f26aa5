/*
 * Turns texts into unit-length float embeddings, taking cached vectors by exact text and sending
 * only the misses to the remote client in one batch. Misses keep their original index, so
 * normalized results land back in the right slots and in the cache; request failures are logged
 * and rethrown.
 */
package com.syderix.sberai.context.embeddings

import com.github.benmanes.caffeine.cache.Cache
import com.github.benmanes.caffeine.cache.Caffeine
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.registry.Registry
import com.syderix.sberai.api.TellaVanClientService
import com.syderix.sberai.client.TellaVanClient
import java.util.concurrent.TimeUnit
import kotlin.math.sqrt

@Service
class RemoteEmbeddingsService(
    private val client: TellaVanClient? = null,
) : EmbeddingsService {

    /**
     * Keyed by the exact input text; holds up to 1000 vectors, each dropped one minute after it
     * was written.
     */
    private val cache: Cache<String, FloatArray> = Caffeine.newBuilder()
        .maximumSize(1000)
        .expireAfterWrite(1, TimeUnit.MINUTES)
        .build()

    override fun embed(texts: List<String>): List<FloatArray> {
        val useCache = Registry.`is`("tellavan.embeddings.cache.enabled", true)
        val results = MutableList<FloatArray?>(texts.size) { null }
        val textsToEmbed = mutableListOf<Pair<Int, String>>()
        texts.forEachIndexed { index, text ->
            val cached = cache.getIfPresent(text).takeIf { useCache }
            if (cached != null) {
                results[index] = cached
            } else {
                textsToEmbed.add(index to text)
            }
        }

        val cachedCount = texts.size - textsToEmbed.size
        if (cachedCount > 0) {
            logger.debug("Cache hit: from cache=$cachedCount, remains to embed=${textsToEmbed.size}")
        }

        // Returns early when every text was a cache hit, or the input is empty, so no request is
        // sent.
        val response = textsToEmbed
            .ifEmpty { return results.map { it!! } }
            .map { it.second }
            .let { textsToRequest ->
                runCatching {
                    (client ?: TellaVanClientService.client)
                        .embeddings()
                        .embed(com.syderix.sberai.client.embeddings.EmbeddingsService.Request(textsToRequest))
                }.onFailure {
                    logger.warnWithDebug(it)
                }.getOrThrow()
            }

        // Embeddings come back in request order, so pair them with the original indices
        textsToEmbed.zip(normalize(response.embeddings)) { (index, _), embedding ->
            cache.put(texts[index], embedding)
            results[index] = embedding
        }

        return results.map { it!! }
    }

    /**
     * Scales each vector to unit length, e.g. [3.0, 4.0] has norm 5 and becomes [0.6, 0.8]; an
     * all-zero vector stays zero instead of being divided by zero.
     */
    private fun normalize(embeddings: List<DoubleArray>): List<FloatArray> = embeddings.map { embedding ->
        val norm = sqrt(embedding.sumOf { v -> v * v })
        if (norm == 0.0) embedding.map { 0.0f }.toFloatArray()
        else embedding.map { v -> (v / norm).toFloat() }.toFloatArray()
    }

    companion object {
        private val logger = Logger.getInstance(RemoteEmbeddingsService::class.java)
    }
}
