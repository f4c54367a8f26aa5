/*
 * Swing button that paints its own flat, rounded background in place of the look-and-feel's,
 * tinted by hover, press and enabled state. The init block turns off the default border, fill and
 * focus painting. A mouse listener keeps two flags that paintComponent reads on each repaint.
 * Preferred size is worked out from the icon, text and border insets, and the maximum size is
 * grown so it is never smaller than that. An optional supplier is polled on each click for
 * telemetry.
 */
package com.syderix.sberai.widget.common.button

import com.intellij.util.ui.GraphicsUtil
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import com.syderix.sberai.service.logging.send
import com.syderix.sberai.util.UiUtils
import com.syderix.sberai.widget.action.telemetry.TelemetryData
import com.syderix.sberai.widget.toolWindow.chat.util.ChatUtils
import java.awt.Color
import java.awt.Cursor
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Insets
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.border.EmptyBorder
import kotlin.math.max

open class RoundedButton(
    icon: Icon? = null,
    text: String? = null,
    private val radius: Int = 16,
    color: Color? = null,
    telemetrySupplier: (() -> TelemetryData?)? = null,
) : JButton(text, icon) {

    /**
     * Set only by the mouse listener below and read only by paintComponent to pick the fill.
     */
    private var mouseOver = false
    private var mousePressed = false

    init {
        isDefaultCapable = false
        isRequestFocusEnabled = false
        isBorderPainted = false
        isContentAreaFilled = false
        isOpaque = false
        isFocusable = false
        cursor = Cursor(Cursor.HAND_CURSOR)
        border = EmptyBorder(Insets(8, 8, 8, 8))
        background = color ?: ChatUtils.COMPONENT_BACKGROUND_COLOR
        font = UIUtil.getLabelFont()
        iconTextGap = JBUI.scale(8)

        // Runs after the font, border and icon gap are set, because getPreferredSize derives its
        // size from them.
        maximumSize = preferredSize
        // Telemetry is sent on every click for which the supplier returns data.
        telemetrySupplier?.let { t -> addActionListener { t()?.let { (tag, data) -> send(tag, data) } } }

        addMouseListener(object : MouseAdapter() {
            override fun mouseEntered(e: MouseEvent) {
                mouseOver = true
            }

            override fun mouseExited(e: MouseEvent) {
                mouseOver = false
            }

            override fun mousePressed(e: MouseEvent) {
                mousePressed = true
            }

            override fun mouseReleased(e: MouseEvent) {
                mousePressed = false
            }
        })
    }

    /**
     * Subclasses can override this; by default a disabled button keeps its idle fill.
     */
    protected open fun disabledColor(): Color = background

    override fun paintComponent(g: Graphics) {
        val g2 = g as Graphics2D
        val config = GraphicsUtil.setupAAPainting(g2)

        val enabled = isEnabled

        // Press wins over hover, and a disabled button ignores both: enabled, hovered and pressed
        // gives the strong accent.
        g2.color = when {
            mousePressed && enabled -> UiUtils.getStrongAccentColor(background)
            mouseOver && enabled -> UiUtils.getAccentColor(background)
            !enabled -> disabledColor()
            else -> background
        }
        g2.fillRoundRect(0, 0, width, height, radius, radius)

        // Init turns this flag off, so the outline appears only if a caller turns it back on.
        if (isBorderPainted) {
            g2.color = UiUtils.getBorderColor(background)
            g2.drawRoundRect(1, 1, width - 2, height - 2, radius, radius)
        }

        // Hints are restored before super paints the icon and text, so only the shapes above use
        // this anti-aliasing setup.
        config.restore()

        super.paintComponent(g)
    }

    /**
     * For example, a 16 px icon, 40 px text, gap 8 and insets of 8 give width 8+16+8+40+8 = 80.
     * The gap counts even with no icon or text. The result is stored with setPreferredSize, so a
     * preferred size set earlier is replaced on every call.
     */
    override fun getPreferredSize(): Dimension {
        val icon = icon?.iconWidth ?: 0
        val fm = getFontMetrics(font)
        val text = text ?: ""
        val textWidth = fm.stringWidth(text)
        val insets = border?.getBorderInsets(this) ?: Insets(0, 0, 0, 0)

        val width = insets.left + icon + iconTextGap + textWidth + insets.right
        val height = insets.top + max(icon, fm.height) + insets.bottom

        super.setPreferredSize(Dimension(width, height))
        return super.getPreferredSize()
    }

    /**
     * Grows each dimension separately and never shrinks: preferred 80x32 against a stored maximum
     * of 60x40 gives 80x40.
     */
    override fun getMaximumSize(): Dimension {
        val ps = preferredSize
        val ms = super.getMaximumSize()
        if (ps.width > ms.width || ps.height > ms.height) {
            super.setMaximumSize(Dimension(max(ps.width, ms.width), max(ps.height, ms.height)))
        }
        return super.getMaximumSize()
    }
}
