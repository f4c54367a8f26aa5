// Stand-in for the IntelliJ Platform: text diff viewers with one editor or two side-by-side editors.
package com.intellij.diff.tools.util.side

import com.intellij.diff.DiffContext
import com.intellij.diff.contents.DocumentContent
import com.intellij.diff.requests.DiffRequest
import com.intellij.diff.tools.util.base.DiffViewerBase
import com.intellij.openapi.editor.ex.EditorEx
import java.awt.BorderLayout
import javax.swing.JSplitPane

open class OnesideTextDiffViewer(context: DiffContext, request: DiffRequest) : DiffViewerBase(context, request) {
    /**
     * Takes the first side with text, else the second, while the platform takes the side that is
     * not an EmptyContent.
     */
    val content: DocumentContent = contents.firstOrNull { it.document.textLength > 0 } ?: contents[1]
    val editor: EditorEx = viewer(content.document)

    init {
        panel.add(editor.component, BorderLayout.CENTER)
    }
}

open class TwosideTextDiffViewer(context: DiffContext, request: DiffRequest) : DiffViewerBase(context, request) {
    val content1: DocumentContent get() = contents[0]
    val content2: DocumentContent get() = contents[1]
    private val editor1 = viewer(content1.document)
    private val editor2 = viewer(content2.document)

    fun getEditor1(): EditorEx = editor1
    fun getEditor2(): EditorEx = editor2

    init {
        panel.add(JSplitPane(JSplitPane.HORIZONTAL_SPLIT, editor1.component, editor2.component).apply { resizeWeight = 0.5 }, BorderLayout.CENTER)
    }
}
