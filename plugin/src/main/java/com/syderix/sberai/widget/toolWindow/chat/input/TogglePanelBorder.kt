/*
 * Draws a one-pixel rounded outline around a component. The color comes from the mutable `focused`
 * flag, which TogglePanelFocusListener toggles on mouse hover before calling repaint.
 */
package com.syderix.sberai.widget.toolWindow.chat.input

import com.intellij.ui.scale.JBUIScale
import com.intellij.util.ui.JBInsets
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.MacUIUtil
import com.syderix.sberai.util.UiUtils
import java.awt.BasicStroke
import java.awt.Component
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Rectangle
import java.awt.RenderingHints
import javax.swing.border.AbstractBorder

/**
 * Rounded border whose outline color depends on the focus / hover state.
 */
internal class TogglePanelBorder : AbstractBorder() {
    var focused: Boolean = false

    override fun paintBorder(c: Component, g: Graphics, x: Int, y: Int, width: Int, height: Int) {
        val r = Rectangle(x, y, width, height)
        // Shrinks the rectangle by one scaled pixel on each side so the stroke stays inside the
        // component's bounds.
        JBInsets.removeFrom(r, JBUI.insets(1))
        // Draws on a copy so the hints, stroke and color set here don't leak into the caller's
        // Graphics. The finally block disposes the copy.
        val graphics = g.create() as Graphics2D
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        graphics.setRenderingHint(
            RenderingHints.KEY_STROKE_CONTROL,
            if (MacUIUtil.USE_QUARTZ) RenderingHints.VALUE_STROKE_PURE else RenderingHints.VALUE_STROKE_NORMALIZE
        )

        val arc = JBUI.scale(16)
        graphics.stroke = BasicStroke(JBUIScale.scale(1.0f))

        try {
            // `focused` is read only at paint time, so anyone changing it must repaint the
            // component.
            graphics.color = if (focused) UiUtils.BUTTON_FOCUSED_BORDER_COLOR else UiUtils.BUTTON_BORDER_COLOR
            graphics.drawRoundRect(r.x, r.y, r.width, r.height, arc, arc)
        } finally {
            graphics.dispose()
        }
    }
}
