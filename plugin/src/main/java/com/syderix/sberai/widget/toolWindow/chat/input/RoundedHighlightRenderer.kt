/*
 * Paints a highlighter's range in an editor as rounded rectangles, one for each logical line the
 * range touches. Each rectangle is filled with the highlighter's background color and outlined
 * with its effect color, when either is present. The editor calls paint with the highlighter;
 * offsets are converted to logical positions and then to pixel coordinates, and each box is sized
 * from those coordinates plus the editor font size.
 */
package com.syderix.sberai.widget.toolWindow.chat.input

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.markup.CustomHighlighterRenderer
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.ui.scale.JBUIScale
import java.awt.BasicStroke
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.geom.RoundRectangle2D

// Custom renderer for rounded highlights
class RoundedHighlightRenderer(
    private val cornerRadius: Int = 8,
    private val borderWidth: Float = 1f
) : CustomHighlighterRenderer {

    override fun paint(editor: Editor, rangeHighlighter: RangeHighlighter, g: Graphics) {
        // Invalid or empty highlighters, and ones with no attributes for the current scheme, draw
        // nothing.
        if (!rangeHighlighter.isValid)
            return

        val startOffset = rangeHighlighter.startOffset
        val endOffset = rangeHighlighter.endOffset
        if (startOffset >= endOffset)
            return

        val textAttributes = rangeHighlighter.getTextAttributes(editor.colorsScheme) ?: return
        val startPos = editor.offsetToLogicalPosition(startOffset)
        val endPos = editor.offsetToLogicalPosition(endOffset)

        // Handle multi-line selections
        val startLine = startPos.line
        val endLine = endPos.line

        val g2 = g.create() as Graphics2D
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)

            // The corner radius is scaled for the current UI scale; the border width is used
            // unscaled.
            val radius = JBUIScale.scale(cornerRadius).toFloat()
            val border = borderWidth

            for (line in startLine..endLine) {
                val lineStartOffset = editor.document.getLineStartOffset(line)
                val lineEndOffset = editor.document.getLineEndOffset(line)

                // Calculate start and end offsets for this line
                val currentStartOffset = if (line == startLine) startOffset else lineStartOffset
                // The first and middle lines end one character before the line end, but never
                // before the span's start, so an empty line gets a zero-length span.
                val currentEndOffset = if (line == endLine) endOffset else (lineEndOffset - 1).coerceAtLeast(currentStartOffset)

                val currentStartPos = editor.offsetToLogicalPosition(currentStartOffset)
                val currentEndPos = editor.offsetToLogicalPosition(currentEndOffset)

                val startXY = editor.logicalPositionToXY(currentStartPos)
                val endXY = editor.logicalPositionToXY(currentEndPos)

                val fontSize = editor.colorsScheme.editorFontSize

                val x = startXY.x.toFloat()
                val y = startXY.y.toFloat()
                // Width adds half the font size as padding. Since each span stays on one line, the
                // y difference is 0 and the height is the font size plus 4, for example 17 for a
                // 13 pt font.
                val width = (endXY.x - startXY.x + fontSize / 2f).coerceAtLeast(0f)
                val height = (endXY.y - startXY.y + fontSize + 4f).coerceAtLeast(0f)

                if (width > 0 && height > 0) {
                    // The rectangle is shifted 2 px left and narrowed by 2, so a width of 2 or
                    // less yields an empty or negative rectangle.
                    val rect = RoundRectangle2D.Float(x - 2, y, width - 2, height, radius, radius)

                    // Paint background
                    textAttributes.backgroundColor?.let { bgColor ->
                        g2.color = bgColor
                        g2.fill(rect)
                    }

                    // Paint border
                    textAttributes.effectColor?.let { borderColor ->
                        g2.color = borderColor
                        // The stroke is set on the copied Graphics, so it does not affect the
                        // editor's own Graphics.
                        g2.stroke = BasicStroke(border)
                        g2.draw(rect)
                    }
                }
            }
        } finally {
            g2.dispose()
        }
    }
}
