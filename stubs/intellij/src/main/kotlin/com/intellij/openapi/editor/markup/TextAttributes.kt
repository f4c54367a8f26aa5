// Stand-in for the IntelliJ Platform.
package com.intellij.openapi.editor.markup

import java.awt.Color
import java.awt.Font

enum class EffectType { LINE_UNDERSCORE, WAVE_UNDERSCORE, BOXED, BOLD_LINE_UNDERSCORE, STRIKEOUT, SEARCH_MATCH, ROUNDED_BOX }

open class TextAttributes @JvmOverloads constructor(
    var foregroundColor: Color? = null,
    var backgroundColor: Color? = null,
    var effectColor: Color? = null,
    var effectType: EffectType? = null,
    var fontType: Int = Font.PLAIN,
) : Cloneable {
    var additionalEffects: Map<EffectType, Color> = emptyMap()

    public override fun clone(): TextAttributes = TextAttributes(foregroundColor, backgroundColor, effectColor, effectType, fontType).also {
        it.additionalEffects = additionalEffects
    }
}
