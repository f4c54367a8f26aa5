/*
 * Gathers code context for chat requests by preprocessing the request into search items, querying
 * the project's PSI knowledge base once per item and turning the hits into context elements. Hits
 * are grouped by their containing file, and nested or overlapping ranges within each file are
 * reduced to non-overlapping snippets under a read action. All snippets are then sorted by weight
 * and converted, again under read actions, into ContextElements with project-relative paths and
 * line ranges. Only ChatContextRequest is supported, so callers should check isApplicable before
 * calling retrieve.
 */
package com.syderix.sberai.context.psi

import com.intellij.openapi.application.readAction
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.util.elementType
import com.intellij.psi.util.endOffset
import com.intellij.psi.util.startOffset
import com.syderix.sberai.context.ChatContextRequest
import com.syderix.sberai.context.ContextElement
import com.syderix.sberai.context.ContextRequest
import com.syderix.sberai.context.ContextRetriever
import com.syderix.sberai.context.preprocess.ChatContextRequestPreprocessor
import com.syderix.sberai.context.preprocess.RequestPreprocessor
import com.syderix.sberai.util.Language
import com.syderix.sberai.util.PathUtils
import kotlin.time.measureTimedValue
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.emptyFlow

class PsiContextRetriever : ContextRetriever {

    private val requestPreprocessor: RequestPreprocessor<ChatContextRequest> = ChatContextRequestPreprocessor()

    override fun isApplicable(request: ContextRequest): Boolean {
        return request is ChatContextRequest
    }

    override suspend fun retrieve(request: ContextRequest): Flow<ContextElement> {
        // Throws IllegalStateException for any other request type rather than returning an empty
        // flow.
        check(request is ChatContextRequest)

        val (preprocessingResult, preprocessingTime) = measureTimedValue {
            requestPreprocessor.preprocess(request)
        }
        if (logger.isDebugEnabled) {
            logger.debug("Request preprocessing took $preprocessingTime")
        }

        // Skip retrieval when the request is unlikely to be about the codebase
        if (preprocessingResult == null || preprocessingResult.codebaseRelevance < 0.3 || preprocessingResult.items.isEmpty()) {
            return emptyFlow()
        }

        val knowledgeBase = request.project.service<LocalPsiKnowledgeBase>()

        val (foundPsiElements, searchTime) = measureTimedValue {
            // Each item is searched separately with the full limit, so up to items.size ×
            // itemsLimit hits can come back, and the same element may appear more than once.
            search(knowledgeBase, preprocessingResult.items, request.itemsLimit, request.similarityThreshold)
        }

        if (logger.isDebugEnabled) {
            logger.debug("PSI search with RAG took $searchTime, found ${foundPsiElements.size} elements")
        }

        // Elements whose containingFile is null are dropped here, so every later step can read the
        // file, its virtualFile and its document.
        val elementsByFile = foundPsiElements
            .groupBy { it.element.containingFile }
            .filter { it.key != null }

        return buildContextFromGroups(elementsByFile, request).asFlow()
    }

    private suspend fun buildContextFromGroups(
        elementsByFile: Map<PsiFile, List<PsiElementWithWeight>>,
        request: ChatContextRequest
    ): List<ContextElement> {
        val mergedSnippets = mutableListOf<PsiElementWithWeight>()
        val seenFiles = mutableSetOf<PsiFile>()

        for ((file, elements) in elementsByFile) {
            if (seenFiles.contains(file)) {
                continue
            }

            seenFiles.add(file)

            // Reading text ranges needs the read lock, so each file's merge runs inside its own
            // read action.
            val merged = readAction {
                mergeIntoNonOverlappingSnippets(elements)
            }

            mergedSnippets.addAll(merged)
        }

        // The weight order is global across files, and the returned flow emits the snippets in
        // this order.
        return mergedSnippets.sortedByDescending { it.weight }
            .map { snippet ->
                readAction {
                    val element = snippet.element
                    val psiFile = element.containingFile
                    val virtualFile = psiFile.virtualFile
                    val path = PathUtils.toRelativeToProjectSystemIndependentPath(request.project, virtualFile.path)
                    val (text, lineRange) = textToLineRange(element, psiFile)
                    val isNotFile = element !is PsiFile
                    ContextElement(
                        id = if (isNotFile) "$path#${lineRange.first}-${lineRange.second}" else path,
                        name = snippet.name,
                        type = element.elementType?.toString() ?: "snippet",
                        relevanceScore = snippet.weight.toFloat(),
                        path = path,
                        content = text,
                        language = Language.fromVirtualFile(virtualFile).modelValue,
                        isFile = !isNotFile,
                        from = element.startOffset,
                        to = element.endOffset
                    )
                }
            }
    }

    // Drops elements nested in others; of two overlapping elements the heavier one is kept
    private fun mergeIntoNonOverlappingSnippets(elements: List<PsiElementWithWeight>): List<PsiElementWithWeight> {
        if (elements.isEmpty()) {
            return emptyList()
        }

        // After sorting by start offset, each candidate starts at or after every range already
        // kept.
        val sorted = elements.sortedBy { it.element.textRange.startOffset }
        val result = mutableListOf<PsiElementWithWeight>()

        for (candidate in sorted) {
            val candidateRange = candidate.element.textRange
            var skip = false
            val toRemove = mutableListOf<PsiElementWithWeight>()

            for (existing in result) {
                val existingRange = existing.element.textRange

                // An exact duplicate of a kept element counts as contained and is skipped here.
                if (existingRange.contains(candidateRange)) {
                    skip = true
                    break
                }

                // A candidate that encloses a kept element replaces it, whatever their weights.
                if (candidateRange.contains(existingRange)) {
                    toRemove.add(existing)
                    continue
                }

                if (existingRange.intersects(candidateRange)) {
                    // With a partial overlap the strictly heavier element wins, and ties keep the
                    // element already kept. For example, kept [0,50) with weight 0.6 and candidate
                    // [40,80) with weight 0.8 leave only the candidate.
                    if (candidate.weight > existing.weight) {
                        toRemove.add(existing)
                    } else {
                        skip = true
                        break
                    }
                }
            }

            // Removals are applied only if the candidate survives the whole loop, so a candidate
            // that is skipped later leaves the earlier kept elements untouched.
            if (!skip) {
                result.removeAll(toRemove)
                result.add(candidate)
            }
        }

        return result
    }

    private fun textToLineRange(element: PsiElement, file: PsiFile): Pair<String, Pair<Int, Int>> {
        if (element is PsiFile) {
            // Whole files report the line range (-1, -1), which the id does not use because isFile
            // is set.
            return element.text to (-1 to -1)
        }

        val document = file.fileDocument
        val startLine = document.getLineNumber(element.textRange.startOffset)
        val endLine = document.getLineNumber(element.textRange.endOffset)

        return element.text to (startLine to endLine)
    }

    private suspend fun search(
        knowledgeBase: PsiKnowledgeBase,
        requests: List<String>,
        itemsLimit: Int,
        similarityThreshold: Double,
    ): List<PsiElementWithWeight> {
        // Results are concatenated in the order of the preprocessed items, and duplicates are not
        // removed.
        return requests.flatMap { request ->
            knowledgeBase.search(request, itemsLimit, similarityThreshold)
        }
    }

    companion object {
        private val logger = Logger.getInstance(PsiContextRetriever::class.java)
    }
}
