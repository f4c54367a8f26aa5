/*
 * A floating round button that brings the chat back to the bottom by calling
 * ScrollController.scrollToEnd when pressed. Every viewport change re-evaluates whether it should
 * be shown, using the controller's auto-scroll and programmatic-scroll flags together with the
 * scroll bar's range. Painting is fully custom: an anti-aliased circle, a one-pixel outline and
 * the action's icon centred on top.
 */
package com.syderix.sberai.widget.toolWindow.chat

import com.intellij.openapi.actionSystem.ActionButtonComponent
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.impl.ActionButton
import com.intellij.ui.JBColor
import com.intellij.ui.scale.JBUIScale
import com.intellij.util.ui.GraphicsUtil
import com.syderix.sberai.widget.TellaVanIcons
import com.syderix.sberai.widget.toolWindow.agent.UIUtils
import java.awt.Cursor
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.geom.Ellipse2D
import javax.swing.JScrollPane

/**
 * Properly AA-rendered floating button to scroll to the bottom of the chat.
 */
internal class ScrollPanelButton(
    private val scrollPane: JScrollPane,
    private val scrollController: ScrollController
) : ActionButton(
    /* action = */ object : AnAction(TellaVanIcons.scrollDown) {
        /**
         * scrollToEnd turns auto-scroll back on and drops any pending position restore, so later
         * content updates keep following the bottom.
         */
        override fun actionPerformed(e: AnActionEvent) = scrollController.scrollToEnd()
    },
    /* presentation = */ null,
    /* place = */ "chat",
    /* minimumSize = */ Dimension(36, 36)
) {
    init {
        // Fires on every scroll or resize of the viewport, so visibility follows the scroll
        // position without polling.
        scrollPane.viewport.addChangeListener { updateButtonVisibility() }
        isOpaque = false
        cursor = Cursor(Cursor.HAND_CURSOR)
    }

    override fun paintComponent(g: Graphics) {
        // Work on a copy so the anti-aliasing hints and colours do not leak into the caller's
        // Graphics; the copy is disposed in finally.
        val g2 = g.create() as Graphics2D
        try {
            GraphicsUtil.setupAAPainting(g2)

            val size = JBUIScale.scale(36)
            // Insetting by half a pixel keeps the one-pixel stroke inside the button; at scale 1
            // the circle spans 0.5 to 35.5.
            val shape = Ellipse2D.Float(0.5f, 0.5f, (size - 1).toFloat(), (size - 1).toFloat())

            // 1. Background (Opaque)
            g2.color = if (popState == ActionButtonComponent.NORMAL) UIUtils.textInputBackground else getHoverBackground()
            g2.fill(shape)

            // 2. Border
            g2.color = UIUtils.userMessageBorder
            g2.draw(shape)

            // 3. Icon
            val icon = this.icon
            // Centres the icon: with size 36 and a 16-pixel icon the offset is (36 - 16) / 2 = 10.
            icon.paintIcon(
                this,
                g2,
                (size - icon.iconWidth) / 2,
                (size - icon.iconHeight) / 2
            )
        } finally {
            g2.dispose()
        }
    }

    private fun updateButtonVisibility() {
        val scrollBar = scrollPane.verticalScrollBar
        // Shown only when the user has scrolled well up; e.g. maximum 1000 and visibleAmount 400
        // give a bottom value of 600, so the button appears once value drops below 540.
        isVisible = !scrollController.scrollingToEnd()
                && !scrollController.autoscrollEnabled()
                && scrollBar.maximum > scrollBar.visibleAmount
                && scrollBar.value < (scrollBar.maximum - scrollBar.visibleAmount) - 60
    }

    // Bright themes reuse the card hover colour; other themes use a separate dark constant.
    private fun getHoverBackground() = if (JBColor.isBright()) UIUtils.cardHoverBackground else HOVER_BACKGROUND_DARK
}
