// Stand-in for the IntelliJ Platform.
package com.intellij.openapi.editor.ex.util

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.highlighter.EditorHighlighter
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Pair
import com.intellij.openapi.util.TextRange

/** Without a lexer the whole text is one plain range. */
open class LexerEditorHighlighter : EditorHighlighter {
    fun getAttributesFor(document: Document, offset: Int, text: CharSequence): List<Pair<TextRange, TextAttributes>> =
        listOf(Pair(TextRange(offset, offset + text.length), TextAttributes()))
}

object EditorUtil {
    @JvmStatic
    fun disposeWithEditor(editor: Editor, disposable: Disposable) {
        (editor as? EditorImpl)?.let { Disposer.register(it.disposable, disposable) }
    }
}
