// Stand-in for the IntelliJ Platform: range highlighters of an editor's markup.
package com.intellij.openapi.editor.markup

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.openapi.editor.colors.TextAttributesKey
import java.awt.Color
import java.awt.Graphics

enum class HighlighterTargetArea { EXACT_RANGE, LINES_IN_RANGE }

interface RangeHighlighter {
    val startOffset: Int
    val endOffset: Int
    val isValid: Boolean
    val layer: Int
    var errorStripeMarkColor: Color?
    var isThinErrorStripeMark: Boolean
    var gutterIconRenderer: GutterIconRenderer?
    var customRenderer: CustomHighlighterRenderer?
    fun getTextAttributes(scheme: EditorColorsScheme?): TextAttributes?
    fun dispose()
}

interface MarkupModel {
    val allHighlighters: Array<RangeHighlighter>
    fun addRangeHighlighter(startOffset: Int, endOffset: Int, layer: Int, textAttributes: TextAttributes?, targetArea: HighlighterTargetArea): RangeHighlighter
    fun addRangeHighlighter(textAttributesKey: TextAttributesKey?, startOffset: Int, endOffset: Int, layer: Int, targetArea: HighlighterTargetArea): RangeHighlighter
    fun removeHighlighter(rangeHighlighter: RangeHighlighter)
    fun removeAllHighlighters()
}

fun interface CustomHighlighterRenderer {
    fun paint(editor: Editor, highlighter: RangeHighlighter, g: Graphics)
}
