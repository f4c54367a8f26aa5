/*
 * Weights a document-by-term count matrix with BM25 and then normalizes each document row. fit
 * must run first: it counts the stored entries in each term column to get document frequency, and
 * it turns that count into the idf array. transform then reads each cell and scales its term
 * frequency by the document's length relative to the average. It multiplies the result by idf and
 * passes the matrix to the L1 or L2 row normalizer, as l1Norm selects.
 */
package com.syderix.sberai.ctxmngr.bm25

import kotlin.math.abs
import kotlin.math.ln
import kotlin.math.sqrt
import org.ejml.data.DMatrixSparseCSC

class BM25Transformer(
    private val k1: Double = 1.2,
    private val b: Double = 0.75,
    private val smoothIdf: Boolean = true,
    private val l1Norm: Boolean = true
) {
    /**
     * Sized to the column count that fit saw; transform indexes it by term, so the matrix given to
     * transform needs the same columns.
     */
    internal lateinit var idf: DoubleArray

    internal fun fit(matrix: DMatrixSparseCSC) {
        val numRows: Int = matrix.numRows
        val numCols: Int = matrix.numCols

        if (numCols == 0 || numRows == 0) {
            idf = DoubleArray(size = 0)
            return
        }

        val docFreq: DoubleArray = DoubleArray(size = numCols)
        for (col: Int in 0 until numCols) {
            for (idx: Int in matrix.col_idx[col] until matrix.col_idx[col + 1]) {
                // Counts the stored entries in the column's CSC slice, one for each document that
                // contains the term.
                matrix.nz_rows[idx].takeIf { it in 0 until numRows }?.let { docFreq[col]++ }
            }
        }

        idf = DoubleArray(size = numCols)
        val totalDocs: Double = numRows.toDouble()
        for (col: Int in 0 until numCols) {
            idf[col] = when {
                docFreq[col] > 0 -> when {
                    // With 4 documents and a term in 1 of them, smoothing gives ln(1 + 5/2) ≈ 1.25
                    // and the plain form gives ln(1 + 4/1) ≈ 1.61; terms seen in no document get
                    // 0.
                    smoothIdf -> ln(1 + (totalDocs + 1) / (docFreq[col] + 1))
                    else -> ln(1 + totalDocs / docFreq[col])
                }

                else -> 0.0
            }
        }
    }

    internal fun transform(termDocMatrix: DMatrixSparseCSC): DMatrixSparseCSC {
        val numDocs: Int = termDocMatrix.numRows
        val numTerms: Int = termDocMatrix.numCols

        val avgDocLength: Double = computeAverageDocumentLength(matrix = termDocMatrix)
        // Each length is divided by the average, so a document of average length gets 1.0.
        val docLengths: DoubleArray =
            (0 until numDocs).map { docIdx ->
                computeDocumentLength(
                    matrix = termDocMatrix,
                    row = docIdx
                ) / avgDocLength
            }.toDoubleArray()

        val transformedMatrix: DMatrixSparseCSC = DMatrixSparseCSC(numDocs, numTerms)

        for (docIdx: Int in 0 until numDocs) {
            for (termIdx: Int in 0 until numTerms) {
                val tf: Double = termDocMatrix[docIdx, termIdx]
                if (tf > 0) {
                    val normFactor: Double = k1 * (1 - b + b * docLengths[docIdx])
                    // With tf 2, relative length 1, k1 1.2 and b 0.75, normFactor is 1.2 and the
                    // weight is 2·2.2/3.2 = 1.375 times idf.
                    val bm25Weight: Double = (tf * (k1 + 1)) / (tf + normFactor) * idf[termIdx]
                    transformedMatrix[docIdx, termIdx] = bm25Weight
                }
            }
        }

        return when {
            l1Norm -> l1Normalize(matrix = transformedMatrix)
            else -> l2Normalize(matrix = transformedMatrix)
        }
    }

    internal fun l1Normalize(matrix: DMatrixSparseCSC): DMatrixSparseCSC {
        val normalizedMatrix: DMatrixSparseCSC = DMatrixSparseCSC(matrix.numRows, matrix.numCols)

        for (row: Int in 0 until matrix.numRows) {
            // A row of 1 and 3 sums to 4 and becomes 0.25 and 0.75; rows that are all zero stay
            // empty.
            val rowSum: Double = (0 until matrix.numCols).sumOf { col -> abs(matrix[row, col]) }

            if (rowSum != 0.0) {
                for (col: Int in 0 until matrix.numCols) {
                    val normalizedValue: Double = matrix[row, col] / rowSum
                    if (normalizedValue != 0.0) {
                        normalizedMatrix[row, col] = normalizedValue
                    }
                }
            }
        }

        return normalizedMatrix
    }

    internal fun l2Normalize(matrix: DMatrixSparseCSC): DMatrixSparseCSC {
        val normalizedMatrix: DMatrixSparseCSC = DMatrixSparseCSC(matrix.numRows, matrix.numCols)
        for (row: Int in 0 until matrix.numRows) {
            var rowNorm: Double = 0.0
            for (col: Int in 0 until matrix.numCols) {
                val value: Double = abs(matrix[row, col])
                rowNorm += value * value
            }
            // A row of 3 and 4 has norm 5 and becomes 0.6 and 0.8.
            rowNorm = sqrt(x = rowNorm)

            if (rowNorm > 0) {
                for (col: Int in 0 until matrix.numCols) {
                    val normalizedValue: Double = matrix[row, col] / rowNorm
                    normalizedMatrix[row, col] = normalizedValue
                }
            }
        }
        return normalizedMatrix
    }

    internal fun computeAverageDocumentLength(matrix: DMatrixSparseCSC): Double {
        val numDocs: Int = matrix.numRows
        if (numDocs == 0) return 0.0

        var totalLength: Double = 0.0

        for (row: Int in 0..< numDocs) {
            val length: Double = computeDocumentLength(matrix = matrix, row = row)
            totalLength += length
        }

        return (totalLength / numDocs)
    }

    internal fun computeDocumentLength(matrix: DMatrixSparseCSC, row: Int): Double {
        var length: Double = 0.0
        for (col: Int in 0 until matrix.numCols) {
            // Sums the row's values, which gives the document's total term count.
            length += matrix[row, col]
        }
        return length
    }
}
