package com.syderix.sberai.context.preprocess

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.databind.PropertyNamingStrategies
import com.fasterxml.jackson.databind.annotation.JsonNaming
import com.syderix.sberai.client.util.ObjectMapperUtils

/**
 * Input example
 *      {
 *         "canonical_query": "как настроить авторизацию OAuth в проекте",
 *         "embedding_text": "OAuth авторизация в проекте: пошаговая настройка OAuth 2.0 провайдера, redirect URI, хранение client_id/client_secret.",
 *         "keywords": ["OAuth", "авторизация", "настройка", "client_id", "redirect URI"],
 *         "intent": "config",
 *         "codebase_relevance": 0.9,
 *         "language": "ru",
 *         "domain_hint": "auth",
 *         "content_type": "instructions",
 *         "boost_terms": ["OAuth", "client_id", "redirect_uri"],
 *         "exclude_terms": [],
 *         "variants": [
 * {
 *      "rank": 1,
 *      "canonical_query": "настройка OAuth авторизации в приложении",
 *      "embedding_text": "Интеграция OAuth 2.0 авторизации в клиентском приложении: получить client_id/secret, задать redirect_uri, реализовать поток авторизации."
 *         },
 *         {
 * "rank": 2,
 * "canonical_query": "OAuth авторизация: шаги и конфиг",
 *         "embedding_text": "Пошаговая настройка OAuth-аутентификации: регистрация приложения у провайдера, конфигурация client_id, получение ключей, проверка токенов."
 * }
 *       ]
 *     }
 */
class AdvancedRefinedQueryParser : RefinedQueryParser {

    /**
     * Keys not declared here are ignored, so extra fields in the output do not fail parsing.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy::class)
    private data class QueryRefineryOutput(
        val canonicalQuery: String,
        val embeddingText: String,
        val keywords: List<String>,
        val intent: String,
        val codebaseRelevance: Float,
        val language: String? = null,
        val dateRange: DateRange? = null,
        val domainHint: String? = null,
        val contentType: String,
        val boostTerms: List<String> = emptyList(),
        val excludeTerms: List<String> = emptyList(),
        val variants: List<Variant> = emptyList(),
    )

    /**
     * Without ignoreUnknown here, whether extra keys inside date_range are accepted depends on the
     * mapper configuration.
     */
    private data class DateRange(val from: String? = null, val to: String? = null)

    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy::class)
    private data class Variant(
        val rank: Int,
        val canonicalQuery: String,
        val embeddingText: String,
    )

    /**
     * Here query is the JSON text of the refinery output, not the raw user query; a malformed or
     * mismatched document makes readValue throw, and nothing here catches it.
     */
    override fun parse(query: String): PreprocessingResult {
        val refineryOutput = ObjectMapperUtils.getInstance()
            .readValue(query, QueryRefineryOutput::class.java)
        /**
         * Only the canonical query, as a one-element list, and the relevance are returned; the
         * example input yields (["как настроить авторизацию OAuth в проекте"], 0.9).
         */
        return PreprocessingResult(listOf(refineryOutput.canonicalQuery), refineryOutput.codebaseRelevance)
    }
}
