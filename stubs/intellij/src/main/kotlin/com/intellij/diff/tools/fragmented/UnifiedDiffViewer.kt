// Stand-in for the IntelliJ Platform: a unified diff in one read-only editor (lines marked "+ ", "- " or "  ").
package com.intellij.diff.tools.fragmented

import com.intellij.diff.DiffContext
import com.intellij.diff.comparison.ComparisonManager
import com.intellij.diff.comparison.ComparisonPolicy
import com.intellij.diff.requests.DiffRequest
import com.intellij.diff.tools.util.base.DiffViewerBase
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.progress.EmptyProgressIndicator
import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JLabel

open class UnifiedDiffViewer(context: DiffContext, request: DiffRequest) : DiffViewerBase(context, request) {
    /**
     * The markers are part of the editor text here, while the platform's unified viewer marks
     * changes by highlighting instead.
     */
    val editor: EditorEx = viewer(DocumentImpl(unified(contents[0].document.text, contents[1].document.text)).apply { setReadOnly(true) })

    fun init() {
        createTitles()?.let { panel.add(it, BorderLayout.NORTH) }
        panel.add(editor.component, BorderLayout.CENTER)
        onInit()
    }

    protected open fun onInit() {}
    protected open fun createTitles(): JComponent? = request.title?.let { JLabel(it) }
    protected open fun createToolbarActions(): List<AnAction> = emptyList()

    private fun unified(text1: String, text2: String): String {
        val lines1 = text1.split('\n')
        val lines2 = text2.split('\n')
        val out = StringBuilder()
        var i = 0
        fun line(prefix: String, s: String) = out.append(prefix).append(s).append('\n')
        for (f in ComparisonManager.getInstance().compareLines(text1, text2, ComparisonPolicy.DEFAULT, EmptyProgressIndicator())) {
            while (i < f.startLine1) line("  ", lines1[i++])
            for (k in f.startLine1 until f.endLine1) line("- ", lines1[k])
            for (k in f.startLine2 until f.endLine2) line("+ ", lines2[k])
            i = f.endLine1
        }
        while (i < lines1.size) line("  ", lines1[i++])
        return out.toString().trimEnd('\n', ' ')
    }
}
