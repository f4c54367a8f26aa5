/*
 * Records, per document, whether the latest pasted text came from the tracker's marked output or
 * from elsewhere, leaving the copied and pasted text itself unchanged.
 */
package com.syderix.sberai.completion

import com.intellij.codeInsight.editorActions.CopyPastePreProcessor
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.RawText
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.syderix.sberai.service.statistics.CharSource
import com.syderix.sberai.service.statistics.CharSourceTracker
import com.syderix.sberai.service.statistics.StatisticsKey

class CharSourceCopyPasteProcessor : CopyPastePreProcessor {

    /**
     * Returning null leaves the copied text as the platform produced it.
     */
    override fun preprocessOnCopy(
        file: PsiFile?,
        startOffsets: IntArray?,
        endOffsets: IntArray?,
        text: String?
    ): String? = null

    override fun preprocessOnPaste(
        project: Project?,
        file: PsiFile?,
        editor: Editor?,
        text: String?,
        rawText: RawText?
    ): String {
        // Text the tracker has marked counts as TellaVan output; anything else, including null,
        // counts as pasted.
        val charSource = text?.let {
            val service = service<CharSourceTracker>()
            if (service.isMarked(it)) CharSource.GIGA_CODE else CharSource.PASTED
        } ?: CharSource.PASTED

        // Overwrites the value from any earlier paste; with no editor nothing is recorded.
        editor?.document?.putUserData(StatisticsKey.CHAR_SOURCE_KEY, charSource)

        // Null paste text becomes an empty string.
        return text ?: ""
    }
}
