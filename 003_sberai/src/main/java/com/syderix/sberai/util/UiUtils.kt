/*
 * Builds small Swing layout pieces for settings screens and derives shade variants of a color.
 * settingsPanel wraps a component in a left-aligned flow row and can add a help label after it.
 * shiftColor lightens dark colors and darkens light ones, and the accent and border helpers only
 * fix its tone count.
 */
package com.syderix.sberai.util

import com.intellij.ui.ColorUtil
import com.intellij.ui.ContextHelpLabel
import com.intellij.util.ui.SwingHelper
import java.awt.Color
import java.awt.Component
import java.awt.Container
import java.awt.Dimension
import java.awt.FlowLayout
import javax.swing.Box
import javax.swing.JComponent
import javax.swing.JPanel

/**
 * UiUtils.kt
 * Collection of UI utilities
 */
object UiUtils {
    fun settingsPanel(component: Component) = flow(component)

    fun settingsPanel(component: Component, info: String) = settingsPanel(component).also {
        it.add(ContextHelpLabel.create(info))
    }

    /**
     * The horizontal panel's layout is replaced afterwards, so rows align left with a 5 px gap
     * between components and no vertical gap.
     */
    fun flow(vararg components: Component): JPanel = SwingHelper.newHorizontalPanel(
        0f, *components
    ).apply { layout = FlowLayout(FlowLayout.LEFT, 5, 0) }

    /**
     * Width is pinned at both the minimum and the maximum while the height may grow without limit,
     * so the filler takes exact horizontal space and stretches vertically.
     */
    fun createHorizontalStrut(width: Int): JComponent = Box.Filler(
        Dimension(width, 0), Dimension(width, 0), Dimension(width, Short.MAX_VALUE.toInt())
    )

    /**
     * A null input gives null. Near-black colors, with luminance below 0.025, get double the
     * tones, so tones = 2 becomes 4 steps brighter.
     */
    fun shiftColor(src: Color?, tones: Int = 1) = src?.let {
        if (ColorUtil.isDark(it)) {
            val _tones = if (ColorUtil.getLuminance(it) < 0.025) tones * 2 else tones
            ColorUtil.brighter(it, _tones)
        } else {
            ColorUtil.darker(it, tones)
        }
    }

    fun getAccentColor(src: Color?) = shiftColor(src)

    fun getStrongAccentColor(src: Color?) = shiftColor(src, 2)

    fun getBorderColor(src: Color?) = shiftColor(src, 2)

    /**
     * Recurses through every nested Container, so a whole panel can be switched with one call.
     */
    fun enableWithChildren(component: Component, enabled: Boolean) {
        component.isEnabled = enabled
        if (component is Container) {
            for (c in component.components) {
                enableWithChildren(c, enabled)
            }
        }
    }
}
