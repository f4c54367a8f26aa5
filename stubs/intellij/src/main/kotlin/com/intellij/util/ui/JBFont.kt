// Stand-in for the IntelliJ Platform: a Font with the IDE's convenience derivations.
package com.intellij.util.ui

import java.awt.Font

class JBFont private constructor(font: Font) : Font(font) {
    /**
     * The delta is added unscaled here; the platform scales it by the UI scale first.
     */
    fun biggerOn(size: Float): JBFont = create(deriveFont(size2D + size))
    fun lessOn(size: Float): JBFont = create(deriveFont(size2D - size))
    fun asBold(): JBFont = create(deriveFont(BOLD))
    fun asItalic(): JBFont = create(deriveFont(ITALIC))
    fun asPlain(): JBFont = create(deriveFont(PLAIN))

    companion object {
        @JvmStatic fun create(font: Font): JBFont = font as? JBFont ?: JBFont(font)
        @JvmStatic fun label(): JBFont = create(UIUtil.getLabelFont())
        @JvmStatic fun regular(): JBFont = label()
        @JvmStatic fun medium(): JBFont = label().lessOn(1f)
        @JvmStatic fun small(): JBFont = label().lessOn(2f)
        @JvmStatic fun h3(): JBFont = label().biggerOn(3f)
    }
}
