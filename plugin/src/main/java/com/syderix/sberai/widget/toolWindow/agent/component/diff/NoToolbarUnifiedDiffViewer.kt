/*
 * Builds a unified diff viewer that keeps the base viewer's diff logic but, after the base
 * initialisation, hides the editor's gutter decorations and extra padding, and supplies no title
 * component and no toolbar actions.
 */
package com.syderix.sberai.widget.toolWindow.agent.component.diff

import com.intellij.diff.DiffContext
import com.intellij.diff.requests.DiffRequest
import com.intellij.diff.tools.fragmented.UnifiedDiffViewer
import com.intellij.openapi.actionSystem.AnAction
import javax.swing.JComponent

/**
 * Уменьшаем левый и правый отступы,
 * убираем заголовок с путем к файлу и кнопки toggle между unified/side-by-side.
 */
class NoToolbarUnifiedDiffViewer(context: DiffContext, request: DiffRequest) : UnifiedDiffViewer(context, request) {
    override fun onInit() {
        super.onInit()
        // These settings are changed only after super.onInit() has run, so they are applied over
        // whatever the base initialisation configured.
        val editor = editor
        editor.settings.apply {
            isLineNumbersShown = false
            isLineMarkerAreaShown = false
            isFoldingOutlineShown = false
            isIndentGuidesShown = false
            isRightMarginShown = false
            additionalColumnsCount = 0
            additionalLinesCount = 0
        }
        editor.gutterComponentEx.setPaintBackground(false)
    }

    override fun createTitles(): JComponent? = null

    override fun createToolbarActions(): List<AnAction> = emptyList()
}
