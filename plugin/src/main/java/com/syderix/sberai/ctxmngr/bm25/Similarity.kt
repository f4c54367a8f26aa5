/*
 * Builds a term matrix from the prepared items, fits a BM25 transformer to it and applies it to
 * that same matrix, then returns the pairwise row dot products as nested lists. Empty input or an
 * empty matrix gives an empty list.
 */
package com.syderix.sberai.ctxmngr.bm25

import org.ejml.data.DMatrixSparseCSC

fun computeSimilarity2(documents: List<PreparedSimilarityItem>): MutableList<MutableList<Double>> {
    if (documents.isEmpty()) return mutableListOf()
    val vectorizer = BM25Vectorizer()
    val transformer = BM25Transformer()

    val termDocMatrix = vectorizer.buildTermDocMatrix(documents)
    // проверяем, что матрица не пустая
    if (termDocMatrix.numCols == 0 || termDocMatrix.numRows == 0) return mutableListOf()

    transformer.fit(termDocMatrix)

    val tfidfMatrix = transformer.transform(termDocMatrix)
    val similarityMatrix = computeSimilarityMatrix(tfidfMatrix)
    return MutableList(similarityMatrix.numRows) { row ->
        MutableList(similarityMatrix.numCols) { col -> similarityMatrix[row, col] }
    }
}

/**
 * Each entry (i, j) is the dot product of rows i and j, so the square result is symmetric. For
 * example, rows [1, 2] and [3, 0] give 1·3 + 2·0 = 3.
 */
fun computeSimilarityMatrix(matrix: DMatrixSparseCSC): DMatrixSparseCSC {
    val similarityMatrix = DMatrixSparseCSC(matrix.numRows, matrix.numRows)

    for (i in 0 until matrix.numRows) {
        for (j in 0 until matrix.numRows) {
            var similarity = 0.0
            for (k in 0 until matrix.numCols) {
                // Entries absent from the sparse matrix read as zero, so they add nothing to the
                // sum.
                similarity += matrix[i, k] * matrix[j, k]
            }
            similarityMatrix[i, j] = similarity
        }
    }

    return similarityMatrix
}
