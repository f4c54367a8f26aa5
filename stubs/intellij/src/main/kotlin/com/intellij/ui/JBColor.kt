// Stand-in for the IntelliJ Platform: a color with a light and a dark variant; the light one is used
// unless the Swing look and feel has a dark panel background.
package com.intellij.ui

import java.awt.Color
import javax.swing.UIManager

open class JBColor(private val light: Color, private val dark: Color) : Color(light.rgb, true) {
    constructor(light: Int, dark: Int) : this(Color(light, (light ushr 24) != 0), Color(dark, (dark ushr 24) != 0))

    private fun current(): Color = if (isBright()) light else dark

    override fun getRGB(): Int = current().rgb
    override fun getRed(): Int = current().red
    override fun getGreen(): Int = current().green
    override fun getBlue(): Int = current().blue
    override fun getAlpha(): Int = current().alpha
    override fun brighter(): Color = JBColor(light.brighter(), dark.brighter())
    override fun darker(): Color = JBColor(light.darker(), dark.darker())

    companion object {
        @JvmField val GRAY: JBColor = JBColor(Color.GRAY, Color(0x808080))
        @JvmField val RED: JBColor = JBColor(Color.RED, Color(0xFF6464))
        @JvmField val PanelBackground: Color = JBColor(Color(0xF7F8FA), Color(0x2B2D30))

        // Brightness is judged from the Swing panel background and is true when that is unset,
        // unlike IntelliJ, which follows the current theme. For example, 0x2B2D30 gives (43*299 +
        // 45*587 + 48*114) / 1000 = 44, which is below 128, so it counts as dark.
        @JvmStatic fun isBright(): Boolean {
            val bg = UIManager.getColor("Panel.background") ?: return true
            return (bg.red * 299 + bg.green * 587 + bg.blue * 114) / 1000 >= 128
        }

        @JvmStatic fun border(): Color = JBColor(Color(0xD1D1D1), Color(0x393B40))
        @JvmStatic fun background(): Color = UIManager.getColor("Panel.background") ?: Color.WHITE
        @JvmStatic fun foreground(): Color = UIManager.getColor("Label.foreground") ?: Color.BLACK
        @JvmStatic fun namedColor(propertyName: String, defaultColor: Color): Color = UIManager.getColor(propertyName) ?: defaultColor
        @JvmStatic fun namedColor(propertyName: String, defaultValueRGB: Int): Color = namedColor(propertyName, Color(defaultValueRGB))
    }
}

object ColorUtil {
    @JvmStatic fun isDark(c: Color): Boolean = getLuminance(c) < 0.5
    @JvmStatic fun getLuminance(c: Color): Double {
        fun ch(v: Int): Double = (v / 255.0).let { if (it <= 0.03928) it / 12.92 else Math.pow((it + 0.055) / 1.055, 2.4) }
        return 0.2126 * ch(c.red) + 0.7152 * ch(c.green) + 0.0722 * ch(c.blue)
    }
    @JvmStatic fun brighter(c: Color, tones: Int): Color = shift(c, 1.1, tones)
    @JvmStatic fun darker(c: Color, tones: Int): Color = shift(c, 1 / 1.1, tones)
    @JvmStatic fun toHex(c: Color): String = String.format("%02x%02x%02x", c.red, c.green, c.blue)
    @JvmStatic fun withAlpha(c: Color, alpha: Double): Color = Color(c.red, c.green, c.blue, (alpha.coerceIn(0.0, 1.0) * 255).toInt())

    private fun shift(c: Color, factor: Double, tones: Int): Color {
        var r = c.red.toDouble(); var g = c.green.toDouble(); var b = c.blue.toDouble()
        repeat(tones) { r *= factor; g *= factor; b *= factor }
        return Color(r.toInt().coerceIn(0, 255), g.toInt().coerceIn(0, 255), b.toInt().coerceIn(0, 255), c.alpha)
    }
}
