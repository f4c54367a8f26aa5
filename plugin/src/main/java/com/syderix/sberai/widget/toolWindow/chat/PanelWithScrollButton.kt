package com.syderix.sberai.widget.toolWindow.chat

import com.intellij.ui.components.JBLayeredPane
import com.intellij.ui.scale.JBUIScale
import com.intellij.util.ui.components.BorderLayoutPanel
import java.awt.Dimension
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import javax.swing.JComponent
import javax.swing.JLayeredPane
import javax.swing.JScrollPane
import javax.swing.SwingUtilities

/**
 * A layered wrapper that places a ScrollPanelButton and a bottom fade overlay
 * over the given panel.
 */
class PanelWithScrollButton(
    private val scrollPane: JScrollPane,
    private val panel: BorderLayoutPanel,
    scrollController: ScrollController,
    private val stickyHeader: JComponent? = null,
) : JBLayeredPane() {

    /**
     * The button and fade read scrollPane geometry; the panel is what gets laid out.
     */
    private val button = ScrollPanelButton(scrollPane, scrollController)
    private val bottomFade = BottomFadeOverlay(scrollPane)

    // DEFAULT_LAYER < sticky header < fade overlay < PALETTE_LAYER, so the button is above the overlay
    init {
        // Scroll pane fills the layered pane
        setLayer(panel, JLayeredPane.DEFAULT_LAYER)
        add(panel)
        stickyHeader?.let {
            // Sticky header layer
            setLayer(it, 50)
            add(it)
        }
        // Fade overlay and scroll button over the scroll pane
        // Bottom fade layer, between DEFAULT_LAYER and PALETTE_LAYER
        setLayer(bottomFade, 60)
        add(bottomFade)
        setLayer(button, JLayeredPane.PALETTE_LAYER)
        add(button)

        // Recalculate layout when scroll pane geometry changes
        scrollPane.addComponentListener(object : ComponentAdapter() {
            // A resized scroll pane moves its bottom edge, so the button must be placed again.
            override fun componentResized(e: ComponentEvent) {
                revalidate()
                repaint()
            }
        })
    }

    /**
     * The layers are positioned by hand; every layer except the button spans the full bounds.
     */
    override fun doLayout() {
        val rect = bounds
        panel.setBounds(0, 0, rect.width, rect.height) // fullscreen panel
        stickyHeader?.setBounds(0, 0, rect.width, rect.height)
        bottomFade.setBounds(0, 0, rect.width, rect.height) // covers the whole pane
        // The panel is laid out first so that scrollPane has its final position before placeButton
        // converts coordinates.
        panel.doLayout()
        placeButton()
    }

    private fun placeButton() {
        val size: Dimension = button.preferredSize
        // Convert scrollPane coords to "container rect" coords
        val bottomY = SwingUtilities.convertPoint(scrollPane, 0, scrollPane.height, this).y
        // The button is centred horizontally, e.g. a width of 400 and a button of 36 give x = 182.
        val x = (bounds.width - size.width) / 2
        // The 5 px gap is HiDPI-scaled, so at 2x it becomes 10.
        val y = bottomY - size.height - JBUIScale.scale(5)
        button.setBounds(x, y, size.width, size.height)
    }

    /**
     * Preferred size comes from the panel alone, so the overlays never affect sizing.
     */
    override fun getPreferredSize(): Dimension {
        return panel.preferredSize
    }
}
