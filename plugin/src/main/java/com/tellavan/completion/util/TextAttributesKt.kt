/*
 * Makes softer text attributes for inline suggestions. mute fills a missing foreground and a plain
 * font from the scheme, then blends the colours toward the caret-row background. Each helper works
 * on a clone, so the receiver is left unchanged.
 */
package com.tellavan.completion.util

import com.intellij.openapi.editor.HighlighterColors
import com.intellij.openapi.editor.colors.EditorColors
import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.openapi.editor.markup.TextAttributes
import java.awt.Color
import java.awt.Font

/**
 * Returns a copy with every underline, border and extra effect removed.
 */
internal fun TextAttributes.clearEffects(): TextAttributes = with(clone()) {
    effectType = null
    effectColor = null
    additionalEffects = emptyMap()
    this
}

fun TextAttributes.mute(scheme: EditorColorsScheme): TextAttributes {
    return withDefaults(scheme).withAlpha(scheme)
}

internal fun TextAttributes.withDefaults(scheme: EditorColorsScheme): TextAttributes = clone().also { attrs ->
    attrs.foregroundColor = attrs.foregroundColor ?: scheme.defaultForeground
    // Only plain fonts take the scheme's default text font type; bold or italic from the lexer is
    // kept.
    if (attrs.fontType == Font.PLAIN) {
        scheme.getAttributes(HighlighterColors.TEXT)?.let { attrs.fontType = it.fontType }
    }
}

/**
 * With the default alpha of 140 out of 255, about 55% of the original colour remains.
 */
internal fun TextAttributes.withAlpha(scheme: EditorColorsScheme, alpha: Int = 140): TextAttributes = clone().also { attrs ->
    val background = scheme.getColor(EditorColors.CARET_ROW_COLOR) ?: scheme.defaultBackground
    // Null colours stay null, so only the colours that are set get blended.
    attrs.foregroundColor?.let { attrs.foregroundColor = it.on(background, alpha) }
    attrs.backgroundColor?.let { attrs.backgroundColor = it.on(background, alpha) }
    attrs.effectColor?.let { attrs.effectColor = it.on(background, alpha) }
}

private fun Color.on(x: Color, alpha: Int): Color {
    return Color(
        blend(red, alpha, x.red),
        blend(green, alpha, x.green),
        blend(blue, alpha, x.blue),
    )
}

// Mixes one color channel over the background channel, alpha in 0..255
private fun blend(color: Int, alpha: Int, oppositeColor: Int): Int {
    // Integer blend. For example, colour 200 over background 40 at alpha 140 gives (28000 + 4600)
    // / 255 = 127.
    return (color * alpha + oppositeColor * (255 - alpha)) / 255
}
