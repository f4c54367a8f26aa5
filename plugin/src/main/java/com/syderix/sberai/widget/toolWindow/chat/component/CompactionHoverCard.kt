/*
 * Builds a rounded popup card that shows context token usage as a "used / total" label, a
 * percentage and a thin bar, and in the Agent variant adds a compress button. The constructor
 * stacks the rows top to bottom and then calls updateState once; callers can call updateState
 * again later to refresh the same labels, bar and button in place. The Ask variant leaves out the
 * button and gets a shorter preferred height. Clicking the button only runs the onCompress
 * callback; the card performs no compression itself.
 */
package com.syderix.sberai.widget.toolWindow.chat.component

import com.intellij.ui.ColorUtil
import com.intellij.ui.components.JBLabel
import com.intellij.util.ui.JBUI
import com.syderix.sberai.widget.TellaVanBundle
import com.syderix.sberai.widget.TellaVanStyle
import com.syderix.sberai.widget.common.RoundedPanel
import com.syderix.sberai.widget.common.button.RoundedButton
import com.syderix.sberai.widget.toolWindow.agent.UIUtils
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.geom.RoundRectangle2D
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JPanel
import javax.swing.SwingConstants
import javax.swing.border.EmptyBorder
import kotlin.math.roundToLong

/**
 * used, total and idle are not stored; they only seed the first updateState call at the end of
 * init.
 */
class CompactionHoverCard(
    used: Long,
    total: Long,
    idle: Boolean,
    private val variant: Variant = Variant.Agent,
    private val onCompress: () -> Unit = {},
) : RoundedPanel(borderInsets = JBUI.insets(8),
    borderColor = UIUtils.userMessageBorder, radius = CARD_ARC, backgroundColor = UIUtils.popupBackground) {

    enum class Variant { Agent, Ask }

    private val tokensLabel = JBLabel().apply {
        font = TellaVanStyle.fonts.regular
        foreground = UIUtils.labelForeground
    }

    private val percentLabel = JBLabel("0%", SwingConstants.RIGHT).apply {
        font = TellaVanStyle.fonts.regular
        foreground = UIUtils.grayTextColor
    }

    private val progressBar = ProgressBar()

    private val compressButton = object : RoundedButton(
        null,
        text = TellaVanBundle.message("giga.code.agent.compaction.hovercard.compress"),
        color = UIUtils.dropdownBackground,
        radius = BUTTON_ARC
    ) {
        // Keeps the button's own background, at half alpha, while it is disabled during non-idle
        // periods.
        override fun disabledColor(): Color = ColorUtil.withAlpha(UIUtils.dropdownBackground, 0.5)
    }.apply {
        font = TellaVanStyle.fonts.regular
        border = JBUI.Borders.empty(4, 12, 4, 8)
        preferredSize = JBUI.size(168, 24)
        horizontalAlignment = SwingConstants.CENTER
        addActionListener { onCompress() }
    }

    init {
        isOpaque = false
        // Agent needs the extra height for the 8 px strut and the compress button that Ask omits.
        preferredSize = if (variant == Variant.Agent) JBUI.size(184, 99) else JBUI.size(184, 69)
        layout = BoxLayout(this, BoxLayout.Y_AXIS)

        val topPanel = buildTopPanel()
        topPanel.alignmentX = LEFT_ALIGNMENT
        // Caps the height at the preferred height so the vertical BoxLayout cannot stretch this
        // row, while leaving the width free to fill the card.
        topPanel.maximumSize = Dimension(Integer.MAX_VALUE, topPanel.preferredSize.height)
        add(topPanel)

        add(Box.createVerticalStrut(JBUI.scale(4)))

        val barWrap = JPanel(FlowLayout(FlowLayout.CENTER, 0, 0)).apply {
            isOpaque = false
            alignmentX = LEFT_ALIGNMENT
            val h = progressBar.preferredSize.height
            maximumSize = Dimension(Integer.MAX_VALUE, h)
            // Pins the wrapper to the bar's height so the centered FlowLayout adds no vertical
            // space around the bar.
            preferredSize = Dimension(preferredSize.width, h)
            add(progressBar)
        }
        add(barWrap)

        if (variant == Variant.Agent) {
            add(Box.createVerticalStrut(JBUI.scale(8)))
            compressButton.alignmentX = LEFT_ALIGNMENT
            compressButton.maximumSize = Dimension(Integer.MAX_VALUE, compressButton.preferredSize.height)
            add(compressButton)
        }

        // Glue takes up any spare height at the bottom, so the rows stay packed at the top.
        add(Box.createVerticalGlue())

        updateState(used, total, idle)
    }

    // Example: used 12_345 and total 128_000 give ratio ≈ 0.0964, percent 9 and the text "12k /
    // 128k" plus the tokens word. A total of 0 is treated as 1, and used above total clamps to
    // 100%.
    fun updateState(used: Long, total: Long, idle: Boolean) {
        val safeTotal = total.coerceAtLeast(1L)
        val safeUsed = used.coerceAtLeast(0L)
        val ratio = (safeUsed.toDouble() / safeTotal).coerceIn(0.0, 1.0)
        // toInt truncates, so a ratio of 0.999 shows as 99%, not 100%.
        val percent = (ratio * 100).toInt().coerceIn(0, 100)

        tokensLabel.text =
            "${formatTokens(safeUsed)} / ${formatTokens(safeTotal)} ${TellaVanBundle.message("giga.code.agent.compaction.hovercard.tokens")}"
        percentLabel.text = "$percent%"
        progressBar.ratio = ratio

        if (variant == Variant.Agent) {
            // The tooltip explains the disabled state and is cleared to null once the button
            // becomes enabled again.
            compressButton.isEnabled = idle
            compressButton.toolTipText =
                if (idle) null else TellaVanBundle.message("giga.code.agent.compaction.hovercard.disabled")
        }
    }

    private fun buildTopPanel(): JPanel {
        val title = JBLabel(TellaVanBundle.message("giga.code.agent.compaction.hovercard.title")).apply {
            font = TellaVanStyle.fonts.regularSemibold
            foreground = UIUtils.labelForeground
            horizontalAlignment = SwingConstants.LEFT
            alignmentX = LEFT_ALIGNMENT
            preferredSize = Dimension(preferredSize.width, JBUI.scale(16))
        }
        val statsRow = JPanel(BorderLayout()).apply {
            isOpaque = false
            alignmentX = LEFT_ALIGNMENT
            add(tokensLabel, BorderLayout.WEST)
            add(percentLabel, BorderLayout.EAST)
        }
        return JPanel().apply {
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            isOpaque = false
            border = EmptyBorder(JBUI.insets(4, 4, 0, 4))
            add(title)
            add(Box.createVerticalStrut(JBUI.scale(4)))
            add(statsRow)
        }
    }

    // Paints a full-width gray track and then a label-colored fill from the left edge; the arc
    // equals the height, so both ends are fully rounded.
    private class ProgressBar : JPanel() {
        var ratio: Double = 0.0
            set(value) { field = value.coerceIn(0.0, 1.0); repaint() }

        init {
            isOpaque = false
            preferredSize = JBUI.size(160, 3)
            maximumSize = JBUI.size(160, 3)
            alignmentX = LEFT_ALIGNMENT
        }

        override fun paintComponent(g: Graphics) {
            super.paintComponent(g)
            // Draws on a copy, so the antialiasing hint and colors do not leak into the shared
            // Graphics; the copy is disposed in finally.
            val g2 = g.create() as Graphics2D
            try {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
                val w = width.toDouble()
                val h = height.toDouble()
                val arc = h
                g2.color = UIUtils.grayTextColor
                g2.fill(RoundRectangle2D.Double(0.0, 0.0, w, h, arc, arc))
                if (ratio > 0.0) {
                    // At a width of 160 px and ratio 0.25, the fill is 40 px wide.
                    val fillW = w * ratio
                    g2.color = UIUtils.labelForeground
                    g2.fill(RoundRectangle2D.Double(0.0, 0.0, fillW, h, arc, arc))
                }
            } finally {
                g2.dispose()
            }
        }
    }

    companion object {
        const val CARD_ARC = 16
        private const val BUTTON_ARC = 8

        /**
         * Values below 1000 print as they are; larger values print as rounded thousands, so 999 →
         * "999", 1499 → "1k", 1500 → "2k" and 999_600 → "1000k".
         */
        fun formatTokens(n: Long): String =
            if (n < 1000L) n.toString() else "${(n / 1000.0).roundToLong()}k"
    }
}
