/*
 * Builds a document-by-term count matrix from the prepared word counts and runs it through one
 * BM25Transformer. It fits and transforms the same matrix, so idf reflects only the documents of
 * that call, and a later call refits and replaces it.
 */
package com.syderix.sberai.ctxmngr.bm25

import org.ejml.data.DMatrixSparseCSC

class BM25Vectorizer {
    private val transformer: BM25Transformer = BM25Transformer()

    internal fun fitTransform(documents: List<PreparedSimilarityItem>): DMatrixSparseCSC {
        val termDocMatrix: DMatrixSparseCSC = buildTermDocMatrix(documents = documents)
        transformer.fit(matrix = termDocMatrix)

        return transformer.transform(termDocMatrix = termDocMatrix)
    }

    internal fun buildTermDocMatrix(
        documents: List<PreparedSimilarityItem>,
    ): DMatrixSparseCSC {
        val numDocs: Int = documents.size
        val vocab: MutableMap<String, Int> = mutableMapOf()
        var nextIndex: Int = 0

        // Entries are buffered because the column count is known only after every document has
        // been read.
        val triplets: MutableList<Triple<Int, Int, Double>> = mutableListOf()

        for ((docIndex: Int, doc: PreparedSimilarityItem) in documents.withIndex()) {
            val termCounts: Map<String, Int> = doc.wordsCounter

            for ((term: String, count: Int) in termCounts) {
                // Columns are assigned in first-seen order, so a term shared by several documents
                // maps to a single column.
                val termIndex: Int = vocab.getOrPut(key = term) { nextIndex++ }
                triplets.add(Triple(first = docIndex, second = termIndex, third = count.toDouble()))
            }
        }

        val matrix: DMatrixSparseCSC = DMatrixSparseCSC(numDocs, vocab.size)
        for ((row: Int, col: Int, value: Double) in triplets) {
            matrix[row, col] = value
        }

        return matrix
    }
}
