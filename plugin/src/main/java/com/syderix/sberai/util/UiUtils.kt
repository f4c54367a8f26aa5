package com.syderix.sberai.util

import com.intellij.ui.ColorUtil
import com.intellij.ui.ContextHelpLabel
import com.intellij.ui.JBColor
import com.intellij.util.ui.SwingHelper
import java.awt.Color
import java.awt.Component
import java.awt.Dimension
import java.awt.FlowLayout
import javax.swing.Box
import javax.swing.JComponent
import javax.swing.JPanel

object UiUtils {
    /**
     * JBColor takes the light-theme color first and the dark-theme one second; in the dark theme
     * the border is white at 16% opacity.
     */
    val BUTTON_BORDER_COLOR: JBColor = JBColor(
        Color(0xC9CCD6),
        Color(1f, 1f, 1f, 0.16f)
    )
    val BUTTON_FOCUSED_BORDER_COLOR: JBColor = JBColor(
        Color(0xA8ADBD),
        Color(1f, 1f, 1f, 0.32f)
    )

    const val BUTTON_BORDER_RADIUS: Int = 16
    const val INPUT_BUTTON_BORDER_RADIUS: Int = 14
    const val MESSAGE_PANEL_BORDER_RADIUS: Int = 28

    @JvmField val HIDE_EDITOR_FROM_DATA_CONTEXT_PROPERTY = "AuxEditorComponent"

    /**
     * Помещает компонент в горизонтальную панель с выравниванием по левому краю.
     */
    fun settingsPanel(component: Component): JPanel {
        return flow(component)
    }

    /**
     * Помещает компонент в горизонтальную панель с выравниванием по левому краю
     * и добавляет справа значок контекстной подсказки с текстом info.
     */
    fun settingsPanel(component: Component, info: String): JPanel {
        val panel = settingsPanel(component)
        panel.add(ContextHelpLabel.create(info))
        return panel
    }

    /**
     * Располагает компоненты в строку слева направо с горизонтальным отступом 5.
     */
    fun flow(vararg components: Component): JPanel {
        val panel = SwingHelper.newHorizontalPanel(0f, *components)
        // SwingHelper's own layout is replaced after the components are added; FlowLayout needs no
        // constraints, so they stay, 5 px apart horizontally with no vertical gap.
        panel.layout = FlowLayout(FlowLayout.LEFT, 5, 0)
        return panel
    }


    fun createHorizontalStrut(width: Int): JComponent {
        // Width is fixed at minimum, preferred and maximum; only the height may grow, from 0 up to
        // 32767, so it can stretch vertically.
        return Box.Filler(Dimension(width, 0), Dimension(width, 0), Dimension(width, 32767))
    }

    /**
     * Делает заданный цвет светлее или темнее в зависимости от его яркости.
     * Например, тёмный цвет становится более светлым, и
     * наоборот, светлый цвет становится более тёмным.
     */
    fun shiftColor(src: Color?, tones: Int = 1): Color? {
        if (src == null) return null
        if (ColorUtil.isDark(src)) {
            // Очень тёмный цвет сдвигаем вдвое сильнее.
            val newTones = if (ColorUtil.getLuminance(src) < 0.025) (tones * 2) else tones
            return ColorUtil.brighter(src, newTones)
        } else {
            return ColorUtil.darker(src, tones)
        }
    }

    /**
     * Accent, strong and strongest shift 1, 2 and 3 tones; the border uses the same 2 tones as the
     * strong accent. Null input gives null.
     */
    fun getAccentColor(src: Color?): Color? = shiftColor(src)

    fun getStrongAccentColor(src: Color?): Color? = shiftColor(src, 2)

    fun getStrongestAccentColor(src: Color?): Color? = shiftColor(src, 3)

    fun getBorderColor(src: Color?): Color? = shiftColor(src, 2)
}
