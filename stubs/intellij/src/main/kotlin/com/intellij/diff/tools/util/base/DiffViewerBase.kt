// Stand-in for the IntelliJ Platform: common part of diff viewers (project, request, editors it releases).
package com.intellij.diff.tools.util.base

import com.intellij.diff.DiffContext
import com.intellij.diff.FrameDiffTool
import com.intellij.diff.contents.DocumentContent
import com.intellij.diff.requests.DiffRequest
import com.intellij.diff.requests.SimpleDiffRequest
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.project.Project
import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JPanel

abstract class DiffViewerBase(val context: DiffContext, val request: DiffRequest) : FrameDiffTool.DiffViewer {
    val project: Project? get() = context.getProject()
    val textSettings = TextDiffSettingsHolder.TextDiffSettings()
    protected val panel = JPanel(BorderLayout())
    private val editors = ArrayList<EditorEx>()
    override val component: JComponent get() = panel

    /** The request's sides as document contents (empty text for other contents). */
    protected val contents: List<DocumentContent> =
        ((request as? SimpleDiffRequest)?.contents ?: emptyList()).map { it as? DocumentContent ?: DocumentContent(DocumentImpl(""), null) }
            .let { if (it.size >= 2) it else listOf(DocumentContent(DocumentImpl(""), null), DocumentContent(DocumentImpl(""), null)) }

    protected fun viewer(document: Document): EditorEx =
        (EditorFactory.getInstance().createViewer(document, project) as EditorEx).also { editors.add(it) }

    /**
     * rediff does nothing here, while the platform's viewer recomputes the diff.
     */
    open fun rediff() {}
    fun scheduleRediff() = javax.swing.SwingUtilities.invokeLater { rediff() }

    override fun dispose() {
        editors.forEach { EditorFactory.getInstance().releaseEditor(it) }
        editors.clear()
    }
}
