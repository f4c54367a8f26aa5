/*
 * Turns a JSON text into a PreprocessingResult by reading it with the shared object mapper into
 * private snake_case data classes. Only the canonical query, wrapped as a one-element list, and
 * the codebase relevance score reach the result.
 */
package com.syderix.sberai.context.preprocess

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.databind.PropertyNamingStrategies
import com.fasterxml.jackson.databind.annotation.JsonNaming
import com.syderix.sberai.client.util.ObjectMapperUtils

class StandardRefinedQueryParser : RefinedQueryParser {

    override fun parse(query: String): PreprocessingResult {
        // Jackson's readValue throws if the text is not valid JSON, so malformed input fails here
        // instead of producing a partial result.
        val out = ObjectMapperUtils.getInstance().readValue(query, QueryRefineryOutput::class.java)
        return PreprocessingResult(
            listOf(out.canonicalQuery),
            out.codebaseRelevance
        )
    }

    /**
     * The snake_case strategy maps keys such as canonical_query onto canonicalQuery, and extra
     * keys are ignored.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy::class)
    private data class QueryRefineryOutput(
        val canonicalQuery: String,
        val embeddingText: String,
        val keywords: List<String>,
        val intent: String,
        val codebaseRelevance: Float,
        val filters: Filters,
        val variants: List<Variant>
    )

    /**
     * Every filter defaults to null.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy::class)
    private data class Filters(
        val language: String? = null,
        val dateRange: String? = null,
        val domain: String? = null,
        val contentType: String? = null
    )

    /**
     * A variant pairs a rank with an alternative query and its embedding text.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy::class)
    private data class Variant(
        val rank: Int,
        val canonicalQuery: String,
        val embeddingText: String
    )
}
