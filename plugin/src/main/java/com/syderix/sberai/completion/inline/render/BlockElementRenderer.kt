/*
 * Draws a completion's remaining lines as a block inlay in the shared italic font, with
 * strikethrough when deprecated is set. The inlay's size comes from the text: its width is the
 * first line's pixel width and its height is one editor line per entry. paint writes each line on
 * its own baseline.
 */
package com.syderix.sberai.completion.inline.render

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorCustomElementRenderer
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.markup.TextAttributes
import com.syderix.sberai.completion.inline.render.GraphicsUtils.defaultCompletionColor
import com.syderix.sberai.completion.inline.render.GraphicsUtils.getFont
import com.syderix.sberai.service.settings.AppSettingsState
import java.awt.Color
import java.awt.Graphics
import java.awt.Rectangle

class BlockElementRenderer(
    private val editor: Editor,
    private val blockText: List<String>,
    private val deprecated: Boolean
) : EditorCustomElementRenderer {

    /**
     * Read once when the renderer is built, so a later settings change affects only inlays created
     * afterwards.
     */
    private var color: Color? = Color(ApplicationManager.getApplication().getService(AppSettingsState::class.java).inlineColorRGB)

    override fun calcWidthInPixels(inlay: Inlay<*>): Int {
        // Only the first line is measured, so a longer later line does not widen the inlay; an
        // empty list would throw here.
        val firstLine = blockText[0]
        return editor.contentComponent.getFontMetrics(getFont(editor, deprecated)).stringWidth(firstLine)
    }

    override fun calcHeightInPixels(inlay: Inlay<*>): Int {
        // For example, three lines at a line height of 20 give 60 pixels.
        return editor.lineHeight * blockText.size
    }

    override fun paint(
        inlay: Inlay<*>,
        g: Graphics,
        targetRegion: Rectangle,
        textAttributes: TextAttributes
    ) {
        color = color ?: defaultCompletionColor

        g.color = color
        g.font = getFont(editor, deprecated)

        // Lines start at x 0 rather than targetRegion.x; with region y 100, line height 20 and
        // ascent 15 the baselines fall at 115, 135 and so on.
        blockText.forEachIndexed { i, line ->
            g.drawString(
                line,
                0,
                targetRegion.y + i * editor.lineHeight + editor.ascent)
        }
    }
}
