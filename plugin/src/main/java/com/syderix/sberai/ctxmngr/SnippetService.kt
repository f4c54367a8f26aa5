package com.syderix.sberai.ctxmngr

import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDocumentManager
import com.syderix.sberai.ctxmngr.signature.SignatureService
import com.syderix.sberai.service.settings.AppSettingsState

/**
 * High-level facade that aggregates snippets from multiple context sources
 * (PSI-based signatures, BM25, etc.) according to user settings.
 */
@Service(Service.Level.PROJECT)
class SnippetService(private val project: Project) {

    /**
     * Get referenced snippets from available sources.
     *
     * @param document The document to analyze.
     * @param offset The caret offset.
     * @param charBudget Total character budget for all snippets combined.
     */
    fun getReferencedSnippets(document: Document, offset: Int, charBudget: Int): Sequence<FileWithRagSource> {
        val psiSnippets = if (AppSettingsState.isCompletionPsiRagEnabled) {
            // Signatures are collected into a list inside the read action, so PSI is not walked
            // after the lock is released.
            runReadAction {
                val psiFile = PsiDocumentManager
                    .getInstance(project)
                    .getPsiFile(document)

                if (psiFile != null) {
                    SignatureService.getInstance(project)
                        .collectSignatures(psiFile, offset)
                        .map {
                            FileWithRagSource(it, RagSource.PSI)
                        }
                        .toList()
                } else {
                    emptyList()
                }
            }.asSequence()
        } else {
            emptySequence()
        }
        // getSnippets runs immediately, even when PSI snippets already fill the budget.
        val bm25Snippets =
            project.service<NativeContextManager>()
                .getSnippets(document, offset)
                .asSequence()
                .map { FileWithRagSource(it, RagSource.BM25) }
        // The running total is shared across every iteration of the returned sequence. Output
        // stops at the first snippet that overflows, and smaller later ones are dropped too. For
        // example, budget 100 with sizes 60, 30, 20 keeps two.
        var usedChars = 0
        return (psiSnippets + bm25Snippets)
            .takeWhile {
                usedChars += it.file.content.length
                usedChars <= charBudget
            }
    }
}
