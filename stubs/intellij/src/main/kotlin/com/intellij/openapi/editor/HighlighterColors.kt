// Stand-in for the IntelliJ Platform.
package com.intellij.openapi.editor

import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.markup.TextAttributes
import java.awt.Color
import java.awt.Font

object HighlighterColors {
    @JvmField val TEXT = TextAttributesKey.createTextAttributesKey("TEXT")
}

object DefaultLanguageHighlighterColors {
    /**
     * Fixed bold colour here, while IntelliJ takes it from the scheme.
     */
    @JvmField val KEYWORD = TextAttributesKey.createTextAttributesKey("DEFAULT_KEYWORD", TextAttributes(Color(0x0033B3), null, null, null, Font.BOLD))
}
