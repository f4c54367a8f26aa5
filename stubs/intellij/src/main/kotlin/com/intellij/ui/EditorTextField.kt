// Stand-in for the IntelliJ Platform: an editor-backed text field, here a plain text area.
package com.intellij.ui

import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.project.Project
import java.awt.BorderLayout
import javax.swing.JPanel
import javax.swing.JTextArea

open class EditorTextField(text: String = "", val project: Project? = null, val fileType: FileType? = null) : JPanel(BorderLayout()) {
    private val area = JTextArea(text)
    var text: String
        get() = area.text
        set(value) { area.text = value }

    /** No editor: the field is a plain text area. */
    val editor: com.intellij.openapi.editor.Editor? get() = null

    fun setPlaceholder(text: CharSequence?) { area.toolTipText = text?.toString() }

    init { add(area, BorderLayout.CENTER) }
}
