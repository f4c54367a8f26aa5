package com.syderix.sberai.service.review

import com.intellij.diff.fragments.DiffFragment
import com.intellij.openapi.editor.Document
import com.syderix.sberai.service.review.model.CodeReview

/**
 * Service for performing code reviews based on the differences between documents.
 */
class CodeReviewService(
    private val codeReviewRequestService: CodeReviewRequestService = CodeReviewRequestService(),
    private val codeReviewLoggingService: CodeReviewLoggingService = CodeReviewLoggingService()
) {
    /**
     * Retrieves a code review for the given document and diff fragment.
     *
     * @param document The document to be reviewed.
     * @param otherDocument The other document involved in the diff.
     * @param diff The diff fragment representing the changes.
     * @return The code review, or null if no review is available.
     */
    fun getCodeReview(
        document: Document,
        otherDocument: Document,
        diff: DiffFragment
    ): CodeReview? {
        val prompt = buildPrompt(document, otherDocument, diff)
        // Null when the request failed. An empty result list also gives null, and only a non-empty
        // result is logged as an event.
        val response = codeReviewRequestService.getCodeReviewResponse(prompt) ?: return null
        val reviewText = response.result.firstOrNull()
        if (reviewText != null) codeReviewLoggingService.logCodeReviewEvent(prompt, response.result)
        return reviewText?.let { CodeReview(it) }
    }

    /**
     * Builds the code review prompt from the given documents and diff fragment.
     *
     * @param document The document to be reviewed.
     * @param otherDocument The other document involved in the diff.
     * @param diff The diff fragment representing the changes.
     * @return The code review prompt.
     */
    private fun buildPrompt(
        document: Document,
        otherDocument: Document,
        diff: DiffFragment
    ): String {
        // Offsets 1 index into otherDocument and offsets 2 into document; offsets outside either
        // text throw StringIndexOutOfBoundsException.
        val rangeWithCodeReview = otherDocument.text.substring(diff.startOffset1, diff.endOffset1)
        val range = document.text.substring(diff.startOffset2, diff.endOffset2)
        // Case-sensitive, and every exact occurrence of the changed text is replaced, not only the
        // one at the diff offsets. New lines get "+", old ones "-": "a\nb" against "x" becomes
        // "+a\n+b\n-x". An empty changed range inserts the block between every character.
        return document.text.replace(
            range,
            range
                .lines()
                .joinToString("\n") { "+$it" }
                .plus(
                    "\n"
                ).plus(
                    rangeWithCodeReview.lines().joinToString("\n") { "-$it" }
                ), false
        )
    }
}
