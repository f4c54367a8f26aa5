/*
 * Supplies the font and fallback color shared by both completion renderers.
 */
package com.syderix.sberai.completion.inline.render

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.colors.EditorFontType
import java.awt.Color
import java.awt.Font
import java.awt.font.TextAttribute

object GraphicsUtils {
    fun getFont(editor: Editor, deprecated: Boolean): Font {
        val base = editor.colorsScheme.getFont(EditorFontType.ITALIC)
        return if (!deprecated) {
            base
        } else {
            // The italic scheme font's attributes are copied into a new map with strikethrough
            // added, so the base font is not modified.
            val attributes: MutableMap<TextAttribute?, Any?> = HashMap<TextAttribute?, Any?>(base.getAttributes())
            attributes[TextAttribute.STRIKETHROUGH] = TextAttribute.STRIKETHROUGH_ON
            Font(attributes)
        }
    }

    /**
     * Used by paint when the renderer's color is null; it is decoded again on every access.
     */
    val defaultCompletionColor: Color
        get() = Color.decode("#8D8D8D")
}
