package com.syderix.sberai.ctxmngr.bm25

import kotlin.math.ln

object BM25Factory {
    /**
     * Calculates a default BM25 model for a document corpus to use for multiple queries.
     *
     * @param corpus A list of document views to process.
     * @param k A tuning parameter affecting the term frequency saturation.
     * @param b A tuning parameter affecting the document length normalization.
     * @return BM25 model.
     */
    fun calculate(
        corpus: List<Document>,
        k: Double = 1.2,
        b: Double = 0.75,
    ): BM25 {
        // Integer division: lengths 3 and 4 give 3, not 3.5. An empty or all-zero corpus yields 0
        // without dividing.
        val avgLength = calculateAverageLength(corpus)
        val df = calculateDocFrequency(corpus)
        val idf = calculateInvDocFrequency(corpus, df)

        return BM25(
            corpus = corpus,
            invDocFrequency = idf,
            avgLength = avgLength,
            k = k,
            b = b,
        )
    }

    /**
     * Calculates the average length of documents in the provided corpus.
     *
     * @param corpus A list of document views.
     * @return Average document length.
     */
    private fun calculateAverageLength(
        corpus: List<Document>,
    ): Long = corpus.sumOf { it.length.toLong() }
        .takeIf { it > 0L }
        ?.let { it / corpus.size }
        ?: 0L

    /**
     * Calculates the document frequency of each term in the given document corpus.
     *
     * @param corpus A list of document views.
     * @return An map where keys are unique terms from the corpus and
     *         values are document (in form of its index in corpus) that contains this key.
     */
    private fun calculateDocFrequency(
        corpus: List<Document>,
    ): Map<String, Set<Int>> {
        // Each term maps to the set of document indices containing it, so repeats within a
        // document count once.
        return corpus.indices.flatMap { docIndex ->
            corpus[docIndex].termFrequency.map { it.key to docIndex }
        }.groupBy { it.first }
            .mapValues { (_, docForTerm) -> docForTerm.map { it.second }.toSet() }
    }

    /**
     * Calculates inverse document frequency for each occurred in given document corpus and document list.
     *
     * @param corpus A list of document views.
     * @param docFreq Term frequency calculated by [calculateDocFrequency].
     * @return An map where keys are unique terms from the corpus and
     *         values are inverse document frequency.
     */
    private fun calculateInvDocFrequency(
        corpus: List<Document>,
        docFreq: Map<String, Set<Int>>,
    ): Map<String, Double> {
        val corpusSize = corpus.size
        // ln((N - n + 0.5)/(n + 0.5) + 1): N=10, n=2 gives ln(4.4) ≈ 1.48. The +1 keeps IDF above
        // zero even when n=N, so calculateTermScore treats 0.0 only as unknown.
        return docFreq.mapValues { (_, occurredDocuments) ->
            ln((corpusSize - occurredDocuments.size + .5) / (occurredDocuments.size + .5) + 1)
        }
    }
}
