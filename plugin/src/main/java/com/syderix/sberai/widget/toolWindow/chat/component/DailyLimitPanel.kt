/*
 * Shows a daily token limit row: a title, a status text with the used percent and the time until
 * reset, and a thin gradient bar below filled to the used percent. DailyLimitPanel owns the labels
 * and a private LimitProgressBar, and update writes both from one TokenLimitService.Usage. update
 * can be called repeatedly; its now parameter defaults to the current instant but can be passed to
 * fix the reference time. statusText sits in the companion, so it can build the same string
 * without a panel.
 */
package com.syderix.sberai.widget.toolWindow.chat.component

import com.intellij.ui.components.JBLabel
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.components.BorderLayoutPanel
import com.syderix.sberai.service.limits.TokenLimitService
import com.syderix.sberai.widget.TellaVanBundle
import com.syderix.sberai.widget.TellaVanStyle
import com.syderix.sberai.widget.toolWindow.agent.UIUtils
import java.awt.Dimension
import java.awt.GradientPaint
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.time.Instant
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JPanel

/**
 * usage only seeds the first update call and is not kept.
 */
class DailyLimitPanel(usage: TokenLimitService.Usage) : JPanel() {

    private val titleLabel = JBLabel(TellaVanBundle.message("giga.code.chat.model.limit.title")).apply {
        foreground = UIUtils.labelForeground
    }
    private val statusLabel = JBLabel().apply {
        foreground = UIUtils.grayTextColor
        font = TellaVanStyle.fonts.regular
        border = JBUI.Borders.emptyLeft(8)
    }
    private val bar = LimitProgressBar()

    init {
        isOpaque = false
        alignmentX = LEFT_ALIGNMENT
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        border = JBUI.Borders.empty(5, 6, 8, 6)

        val header = BorderLayoutPanel().apply {
            isOpaque = false
            alignmentX = LEFT_ALIGNMENT
            addToCenter(titleLabel)
            addToRight(statusLabel)
        }
        add(header)
        add(bar)
        update(usage)
    }

    /**
     * The width is unbounded and the height is pinned to the preferred height, so a vertical
     * BoxLayout parent stretches this panel sideways but never vertically.
     */
    override fun getMaximumSize(): Dimension = Dimension(Int.MAX_VALUE, preferredSize.height)

    fun update(usage: TokenLimitService.Usage, now: Instant = Instant.now()) {
        statusLabel.text = statusText(usage, now)
        bar.percent = usage.usedPercent
        // Revalidates because a new status text can change the label's width.
        revalidate()
        repaint()
    }

    companion object {
        fun statusText(usage: TokenLimitService.Usage, now: Instant): String {
            val hours = TokenLimitService.hoursUntil(usage.resetAt, now)
            val days = TokenLimitService.daysUntil(usage.resetAt, now)
            // Days take priority: whenever daysUntil reports at least one, the daily message is
            // used. Otherwise, hours of zero or less select the "soon" message with no count, and
            // positive hours select the hourly message.
            return when {
                days >= 1L -> TellaVanBundle.message(
                    "giga.code.chat.model.limit.status.days", usage.usedPercent, days)
                hours <= 0L -> TellaVanBundle.message(
                    "giga.code.chat.model.limit.status.soon", usage.usedPercent)
                else -> TellaVanBundle.message(
                    "giga.code.chat.model.limit.status", usage.usedPercent, hours)
            }
        }
    }
}

/**
 * The preferred width is 0, so the width comes from the layout. The height is the bar plus an
 * empty gap painted above it.
 */
private class LimitProgressBar : JComponent() {
    init {
        alignmentX = LEFT_ALIGNMENT
        preferredSize = Dimension(0, JBUI.scale(BAR_HEIGHT + BAR_TOP_GAP))
        maximumSize = Dimension(Int.MAX_VALUE, JBUI.scale(BAR_HEIGHT + BAR_TOP_GAP))
    }

    var percent: Int = 0
        set(value) {
            field = value.coerceIn(0, 100)
            repaint()
        }

    override fun paintComponent(g: Graphics) {
        val g2 = g.create() as Graphics2D
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            val h = JBUI.scale(BAR_HEIGHT)
            val y = JBUI.scale(BAR_TOP_GAP)

            g2.color = UIUtils.trackColor
            g2.fillRoundRect(0, y, width, h, h, h)

            // Multiplying before dividing keeps integer precision: a width of 200 at 37% fills 74
            // px. On a narrow bar a small percent can give 0, and the early return skips the fill
            // while finally still disposes g2.
            val filled = width * percent / 100
            if (filled <= 0) return
            // The gradient spans the full width rather than the filled part, so the color at the
            // fill's end shows how far the usage has reached.
            g2.paint = GradientPaint(
                0f, y.toFloat(), UIUtils.brandGradientStart,
                width.toFloat(), y.toFloat(), UIUtils.brandGradientEnd
            )
            g2.fillRoundRect(0, y, filled, h, h, h)
        } finally {
            g2.dispose()
        }
    }

    private companion object {
        /**
         * Unscaled pixels; every use passes them through JBUI.scale.
         */
        const val BAR_HEIGHT = 3
        const val BAR_TOP_GAP = 3
    }
}
