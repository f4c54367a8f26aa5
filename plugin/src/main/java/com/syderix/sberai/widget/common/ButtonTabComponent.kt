/*
 * Draws a JTabbedPane tab header whose title and icon are read live from the pane, plus a close
 * button that appears only on the selected or hovered tab. Clicking the button passes the tab's
 * current index to closeHandler. The first component built for a pane installs one shared 300 ms
 * timer and one mouse-motion listener, recorded as client properties on the pane. Both call
 * updateAllTabs, which sets the close-button visibility of every tab.
 */
package com.syderix.sberai.widget.common

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ex.ActionButtonLook
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.components.BorderLayoutPanel
import com.syderix.sberai.widget.TellaVanBundle
import com.syderix.sberai.widget.action.telemetry.TelemetryData
import com.syderix.sberai.widget.common.button.ToolbarButton

import java.awt.Color
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.MouseInfo
import java.awt.Rectangle
import java.awt.RenderingHints
import java.awt.event.HierarchyEvent
import java.awt.event.MouseEvent
import java.awt.event.MouseMotionAdapter

import javax.swing.BorderFactory
import javax.swing.Icon
import javax.swing.JLabel
import javax.swing.JTabbedPane
import javax.swing.SwingUtilities
import javax.swing.Timer

import kotlin.math.min

/**
 * A component to be used as a tab in a [JTabbedPane].
 *
 * It displays a title with an icon and a close button,
 * and handles the closing of the tab.
 */
class ButtonTabComponent(
    private val pane: JTabbedPane,
    val telemetryDataProvider: (() -> TelemetryData)? = null,
    val closeHandler: (index: Int) -> Unit = {}
) : BorderLayoutPanel(0, 0) {

    // Client-property keys showing that a pane already has the shared timer and listener; init
    // checks them before installing either.
    companion object {
        internal const val TAB_TIMER = "tellavan.ButtonTabTimer"
        internal const val TAB_LISTENER = "tellavan.ButtonTabListener"
    }

    // Close button that paints nothing until updateAllTabs clears skipPainting, yet still takes
    // its 17×17 slot, so the tab width does not change when it appears.
    private inner class TabButton
        : ToolbarButton(
        icon = AllIcons.Actions.Close,
        tooltip = pane.name ?: "",
        onClick = {
            val i = pane.indexOfTabComponent(this@ButtonTabComponent)
            if (i != -1) {
                // The index is looked up at click time because earlier tabs may have been removed;
                // -1 means this component is no longer in the pane, so nothing is closed.
                closeHandler(i)
            }
        }
    ) {
        /**
         * The button would otherwise take a lot of space and overlap the tab's text,
         * this flag allows us to hide the button when it's not needed
         */
        var skipPainting = true
            set(value) {
                // Repaints only on a real change, since updateAllTabs sets this on every timer
                // tick and mouse move.
                if (field != value) {
                    field = value
                    repaint()
                }
            }

        override fun paintComponent(g: Graphics?) {
            if (!skipPainting) {
                super.paintComponent(g)
            }
        }

        init {
            val size = 17
            preferredSize = Dimension(size, size)
            toolTipText = TellaVanBundle.message("giga.code.button.tab.tooltip")
            isFocusable = false
            border = JBUI.Borders.empty()
            // The hover background is a circle: on a 17×17 rect the 2-pixel padding gives a 13×13
            // oval at (x+2, y+2).
            look = object : ActionButtonLook() {
                override fun paintLookBackground(g: Graphics, rect: Rectangle, color: Color) {
                    val padding = 2
                    val g2 = g.create() as Graphics2D
                    try {
                        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
                        g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_NORMALIZE)
                        g2.color = color
                        val diameter = minOf(rect.width, rect.height)
                        g2.fillOval(rect.x + padding, rect.y + padding, diameter - 2 * padding, diameter - 2 * padding)
                    } finally {
                        g2.dispose()
                    }
                }
            }
        }
    }

    private val closeButton = TabButton()
    // Text and icon are fetched from the pane on each call, so changes made through the pane show
    // without updating this label; both are null while this is not a tab of the pane.
    private val label = object : JLabel() {
        override fun getIcon(): Icon? {
            val i = pane.indexOfTabComponent(this@ButtonTabComponent)
            return if (i != -1) pane.getIconAt(i) else null
        }

        override fun getText(): String? {
            val i = pane.indexOfTabComponent(this@ButtonTabComponent)
            return if (i != -1) pane.getTitleAt(i) else null
        }
    }

    init {
        isOpaque = false
        border = BorderFactory.createEmptyBorder(2, 0, 0, 0)

        addToCenter(label)
        addToRight(closeButton)

        // use a common timer to update all tabs so we don't create a new timer for every tab
        if (pane.getClientProperty(TAB_TIMER) as? Timer == null) {
            val timer = Timer(300) { updateAllTabs() }
            pane.putClientProperty(TAB_TIMER, timer)
            // The timer runs only while the pane is displayable, so a disposed pane is not kept alive.
            pane.addHierarchyListener { e ->
                if ((e.changeFlags and HierarchyEvent.DISPLAYABILITY_CHANGED.toLong()) != 0L) {
                    if (pane.isDisplayable) timer.start() else timer.stop()
                }
            }
            if (pane.isDisplayable) timer.start()
        }

        // use a common listener to update all tabs so we don't create a new listener for every tab
        if (pane.getClientProperty(TAB_LISTENER) == null) {
            val listener = object : MouseMotionAdapter() {
                override fun mouseMoved(e: MouseEvent) {
                    updateAllTabs()
                }
            }
            pane.addMouseMotionListener(listener)
            pane.putClientProperty(TAB_LISTENER, listener)
        }
    }

    // Caps the width at 180 pixels scaled to the UI scale, for example 360 at 200%, so a long
    // title cannot widen the tab further.
    override fun getPreferredSize(): Dimension? {
        val preferredSize = super.getPreferredSize()
        preferredSize.width = min(preferredSize.width, JBUI.scale(180))
        return preferredSize
    }

    override fun getMaximumSize(): Dimension? {
        val maximumSize = super.getMaximumSize()
        maximumSize.width = min(maximumSize.width, JBUI.scale(180))
        return maximumSize
    }

    private fun updateAllTabs() {
        if (!pane.isShowing) return
        // The pointer is read in screen coordinates and converted to pane coordinates so it can be
        // compared with getBoundsAt.
        val location = MouseInfo.getPointerInfo().location
        SwingUtilities.convertPointFromScreen(location, pane)

        for (i in 0 until pane.tabCount) {
            (pane.getTabComponentAt(i) as? ButtonTabComponent)?.apply {
                val isHovered = pane.getBoundsAt(i)?.contains(location) ?: false
                // A single tab never shows the button; otherwise it is hidden unless its tab is
                // selected or hovered. With three tabs, tab 1 selected and the pointer over tab 2,
                // only tab 0 hides it.
                closeButton.skipPainting = if (pane.tabCount < 2) true else pane.selectedIndex != i && !isHovered
            }
        }
    }
}
