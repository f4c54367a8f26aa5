/*
 * A multi-line text area that, while truncation is on, limits its preferred height to
 * MAX_VISIBLE_LINES lines and draws an ellipsis after the text of the last visible line.
 * getPreferredSize and isTruncated both compare the unclamped preferred height with cappedHeight.
 * paintComponent clips normal painting to the visible lines, and then paintEllipsis draws the
 * ellipsis on top. showFullText turns truncation off permanently and triggers layout and repaint.
 */
package com.syderix.sberai.widget.toolWindow.common

import java.awt.Dimension
import java.awt.FontMetrics
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Insets
import java.awt.Rectangle
import java.awt.geom.Point2D
import javax.swing.JLabel
import javax.swing.JTextArea
import javax.swing.text.BadLocationException

class TruncatedMessageTextArea(text: String, private var truncate: Boolean) : JTextArea(text) {

    private val ellipsisLabel = JLabel(ELLIPSIS)

    fun showFullText() {
        if (!truncate) {
            return
        }
        truncate = false
        revalidate()
        repaint()
    }

    /**
     * The empty override stops this area from asking its ancestors to scroll any rectangle into
     * view.
     */
    override fun scrollRectToVisible(aRect: Rectangle?) {}

    override fun getPreferredSize(): Dimension {
        val base = super.getPreferredSize()
        val capped = cappedHeight()
        // Example: with 16 px lines and 2 px top and bottom insets, capped is 4 + 4*16 = 68, so a
        // 100 px tall text reports 68 at the same width.
        return if (truncate && base.size.height > capped) {
            Dimension(base.size.width, capped)
        } else {
            base
        }
    }

    override fun paintComponent(g: Graphics) {
        if (!isTruncated()) {
            super.paintComponent(g)
            return
        }
        if (isOpaque) {
            g.color = background
            g.fillRect(0, 0, width, height)
        }
        val insets = insets
        // Верх последней видимой строки, на которой рисуется многоточие
        val lastLineTop = insets.top + (MAX_VISIBLE_LINES - 1) * lineHeight()
        val clipped = g.create() as Graphics2D
        try {
            clipped.clipRect(0, 0, width, lastLineTop + lineHeight())
            super.paintComponent(clipped)
        } finally {
            clipped.dispose()
        }
        paintEllipsis(g, insets, lastLineTop)
    }

    private fun paintEllipsis(g: Graphics, insets: java.awt.Insets, lastLineTop: Int) {
        val fontMetrics = getFontMetrics(font)
        ellipsisLabel.font = font
        ellipsisLabel.foreground = foreground
        val ellipsisWidth = ellipsisLabel.preferredSize.width
        val rightEdge = width - insets.right
        // coerceAtLeast keeps the range for coerceIn non-empty when the area is narrower than the
        // ellipsis, because coerceIn throws if min exceeds max.
        val lastPossibleX = (rightEdge - ellipsisWidth).coerceAtLeast(insets.left)
        // The probe uses the vertical middle of the last line. If the offset lookup fails, the
        // ellipsis moves to the right edge.
        val lineEndX = lastVisibleLineEndX(fontMetrics, lastLineTop + fontMetrics.height / 2) ?: rightEdge
        val x = lineEndX.coerceIn(insets.left, lastPossibleX)
        g.color = background
        // Clears the rest of the line so no clipped text shows beside or under the ellipsis.
        g.fillRect(x, lastLineTop, rightEdge - x, fontMetrics.height)
        ellipsisLabel.setSize(ellipsisWidth, fontMetrics.height)
        g.translate(x, lastLineTop)
        ellipsisLabel.paint(g)
        // Undoes the translation so the caller's Graphics origin is restored.
        g.translate(-x, -lastLineTop)
    }

    private fun lastVisibleLineEndX(fontMetrics: FontMetrics, y: Int): Int? =
        try {
            // Maps the left and right edges at height y to document offsets. The text between them
            // is the visible part of that wrapped line.
            val lineStart = viewToModel2D(Point2D.Double(0.0, y.toDouble()))
            val lineEnd = viewToModel2D(Point2D.Double(width.toDouble(), y.toDouble()))
            val visibleText = if (lineEnd <= lineStart) {
                ""
            } else {
                document.getText(lineStart, lineEnd - lineStart)
            }
            // Trailing whitespace is trimmed, so the ellipsis sits right after the last visible
            // character.
            insets.left + fontMetrics.stringWidth(visibleText.trimEnd())
        } catch (e: BadLocationException) {
            null
        }

    private fun isTruncated(): Boolean =
        truncate && super.getPreferredSize().height > cappedHeight()

    private fun cappedHeight(): Int {
        val insets = getInsets()
        return insets.top + insets.bottom + MAX_VISIBLE_LINES * lineHeight()
    }

    private fun lineHeight(): Int =
        getFontMetrics(font).height

    companion object {
        const val MAX_VISIBLE_LINES: Int = 4
        private const val ELLIPSIS = "…"
    }
}
