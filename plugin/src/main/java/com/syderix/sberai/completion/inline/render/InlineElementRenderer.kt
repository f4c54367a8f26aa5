/*
 * Draws one string inline at an inlay's position, using the color from settings and the shared
 * italic font. The width is measured with the same font that paint uses, so the space reserved
 * matches the text drawn.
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

class InlineElementRenderer(
    private val editor: Editor,
    private val suffix: String,
    private val deprecated: Boolean
) : EditorCustomElementRenderer {

    /**
     * Read from settings once at construction, so a later color change affects only renderers
     * created afterwards.
     */
    private var color: Color? = Color(ApplicationManager.getApplication().getService(AppSettingsState::class.java).inlineColorRGB)

    override fun calcWidthInPixels(inlay: Inlay<*>): Int {
        val width = editor.contentComponent.getFontMetrics(getFont(editor, deprecated)).stringWidth(this.suffix)

        // A negative measured width is clamped to 0, so the inlay never reports a negative size.
        return if (width < 0) 0 else width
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

        // The text starts at the region's left edge with its baseline one ascent below the top,
        // e.g. y 40 and ascent 14 give 54.
        g.drawString(
            this.suffix,
            targetRegion.x,
            targetRegion.y + editor.ascent
        )
    }
}
