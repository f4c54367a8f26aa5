package com.syderix.sberai.ctxmngr.bm25

/**
 * Upper bound passed to the query-result cache of each BM25 instance.
 */
private const val MAX_CACHE_SIZE = 500

/**
 * BM25 (Best Matching 25) is a ranking function used by search engines
 * to estimate the relevance of documents to a given search query.
 *
 * It is based on probabilistic retrieval framework and improves over TF-IDF
 * by incorporating term frequency saturation and document length normalization.
 *
 * This class computes the BM25 score for a given query and a set of documents (corpus),
 * using predefined scoring parameters:
 *
 * - [k] controls **term frequency saturation**: higher values emphasize raw term frequency more,
 *   while lower values reduce the impact of repeating terms (i.e., suppress frequency-based scoring).
 * - [b] controls **document length normalization**: higher values penalize longer documents more heavily,
 *   lower values reduce length-based penalties.
 *
 * @param corpus A list of documents in the corpus.
 * @param invDocFrequency A map containing the inverse document frequency (IDF) for each term across the corpus.
 * @param avgLength The average length (number of terms) of documents in the corpus.
 * @param k A tuning parameter that controls **term frequency saturation**.
 * @param b A tuning parameter that controls **document length normalization**.
 */
data class BM25(
    val corpus: List<Document> = emptyList(),
    val invDocFrequency: Map<String, Double> = emptyMap(),
    val avgLength: Long = 0L,
    val k: Double = 1.2,
    val b: Double = 0.75,
) {
    /**
     * Declared in the body, so it is outside equals, hashCode and copy, and a copy with other
     * parameters starts with an empty cache.
     */
    private val docScoreCache = SimilarityCache(MAX_CACHE_SIZE)
    val isEmpty: Boolean get() = corpus.isEmpty()

    /**
     * Computes the BM25 score for each document in the corpus based on the given [query].
     *
     * @param query A set of query terms.
     * @return A list of [Score] objects representing the similarity [query] to each document view.
     */
    fun search(vararg query: String) = search(query.toList())

    /**
     * Computes the BM25 score for each document in the corpus based on the given [query].
     *
     * @param query A collection of query terms.
     * @return A list of [Score] objects representing the similarity of [query] to each document view.
     */
    fun search(query: Collection<String>) = search(query.toSet())

    /**
     * Computes the BM25 score for each document in the corpus based on the given [query].
     *
     * @param query A set of query terms.
     * @return A list of [Score] objects representing the similarity of [query] to each document view.
     */
    fun search(query: Set<String>): List<Score> {
        // Query terms are lowercased, so IDF and term-frequency keys must be lowercase to match.
        val queryTerms = query.map { it.lowercase() }

        if (queryTerms.isEmpty()) return emptyList()

        // Keyed by the lowercased term list, since corpus and parameters are vals of this
        // instance.
        return docScoreCache.get(queryTerms) {
            corpus.mapIndexedNotNull { i, doc ->
                val score = calculateScore(doc, queryTerms)
                // Zero-score documents are dropped. Score keeps the corpus index, and the stable
                // sort leaves equal scores in corpus order.
                if (score > 0) Score(i, score) else null
            }.sortedByDescending { it.score }
        }
    }

    /**
     * Calculates the BM25 score for a document view given pre-tokenized query terms.
     *
     * @param doc Document view for which the score is being calculated.
     * @param query Queried terms.
     * @return BM25 score indicating the relevance of the document view [doc] to the query.
     */
    private fun calculateScore(
        doc: Document,
        query: Collection<String>,
    ) = query.fold(0.0) { acc, ch -> acc + calculateTermScore(doc, ch) }

    /**
     * Calculates the BM25 score component for a single query term.
     *
     * @param doc Document for which the score is computed.
     * @param term A query term to evaluate.
     * @return BM25 score contribution for the given term.
     */
    private fun calculateTermScore(
        doc: Document,
        term: String,
    ): Double {
        val idf = invDocFrequency.getOrDefault(term, 0.0)
        // Terms absent from the corpus have no IDF and add nothing.
        if (idf == 0.0) return 0.0

        val termFrequency = doc.termFrequency[term] ?: return 0.0
        val numerator = idf * (termFrequency * (k + 1))
        // With k=1.2, b=0.75, tf=2 and length equal to avgLength: 2*2.2/(2+1.2) = 1.375*idf. As tf
        // grows the ratio approaches k+1.
        val denominator = termFrequency + k * (1 - b + b * (doc.length.toDouble() / avgLength))
        return numerator / denominator
    }
}
