// Stand-in for the IntelliJ Platform: highlighters carry no lexer; text shows plainly.
package com.intellij.openapi.editor.highlighter

import com.intellij.openapi.editor.ex.util.LexerEditorHighlighter
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

interface EditorHighlighter

open class EditorHighlighterFactory {
    fun createEditorHighlighter(project: Project?, file: VirtualFile): EditorHighlighter = LexerEditorHighlighter()

    companion object {
        private val instance = EditorHighlighterFactory()
        @JvmStatic fun getInstance(): EditorHighlighterFactory = instance
    }
}
