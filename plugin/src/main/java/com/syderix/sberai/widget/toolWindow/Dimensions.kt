/*
 * Shared UI constants: a DPI-scaled 36 by 36 icon-button size and two colors, each with a
 * light-theme and a dark-theme value.
 */
package com.syderix.sberai.widget.toolWindow

import com.intellij.ui.JBColor
import com.intellij.util.ui.JBDimension
import com.intellij.util.ui.JBUI

object Dimensions {
    val ICON_BUTTON = JBDimension(JBUI.scale(36), JBUI.scale(36))

    val ASSISTANT_BACKGROUND_COLOR = JBColor(0xE0EEF7, 0x42454B)

    val EDITOR_BACKGROUND_COLOR = JBColor(0xA0AEB7, 0x1E1F22)
}
