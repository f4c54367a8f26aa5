// Stand-in for the IntelliJ Platform: simple panels and layouts.
package com.intellij.ui.components.panels

import java.awt.BorderLayout
import java.awt.Component
import java.awt.Container
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.LayoutManager
import java.awt.LayoutManager2
import javax.swing.JComponent
import javax.swing.JPanel

open class NonOpaquePanel(layout: LayoutManager? = BorderLayout()) : JPanel(layout) {
    init { isOpaque = false }
    constructor(component: JComponent) : this() { add(component) }
}

/** A panel holding one component in its center. */
open class Wrapper(content: JComponent? = null) : JPanel(BorderLayout()) {
    init { content?.let { add(it, BorderLayout.CENTER) } }

    fun setContent(content: JComponent?) {
        removeAll()
        content?.let { add(it, BorderLayout.CENTER) }
        revalidate(); repaint()
    }

    val targetComponent: JComponent? get() = if (componentCount > 0) getComponent(0) as? JComponent else null
}

/** Components added with [TOP] are stacked from the top, [BOTTOM] from the bottom; all take the full width. */
open class VerticalLayout(private val gap: Int) : LayoutManager2 {
    private val bottom = mutableSetOf<Component>()

    override fun addLayoutComponent(comp: Component, constraints: Any?) { if (constraints == BOTTOM) bottom.add(comp) else bottom.remove(comp) }
    override fun addLayoutComponent(name: String?, comp: Component) { if (name == BOTTOM) bottom.add(comp) }
    override fun removeLayoutComponent(comp: Component) { bottom.remove(comp) }
    override fun maximumLayoutSize(target: Container) = Dimension(Int.MAX_VALUE, Int.MAX_VALUE)
    override fun getLayoutAlignmentX(target: Container) = 0.5f
    override fun getLayoutAlignmentY(target: Container) = 0.5f
    override fun invalidateLayout(target: Container) {}
    override fun minimumLayoutSize(parent: Container) = size(parent) { it.minimumSize }
    override fun preferredLayoutSize(parent: Container) = size(parent) { it.preferredSize }

    private fun size(parent: Container, of: (Component) -> Dimension): Dimension {
        val visible = parent.components.filter { it.isVisible }
        val w = visible.maxOfOrNull { of(it).width } ?: 0
        val h = visible.sumOf { of(it).height } + gap * maxOf(0, visible.size - 1)
        val i = parent.insets
        return Dimension(w + i.left + i.right, h + i.top + i.bottom)
    }

    /**
     * A component added with CENTER is stacked with the top group here. The platform
     * VerticalLayout places such components between the top and bottom groups.
     */
    override fun layoutContainer(parent: Container) {
        val i = parent.insets
        val width = parent.width - i.left - i.right
        var top = i.top
        var bottomY = parent.height - i.bottom
        for (c in parent.components.filter { it.isVisible }) {
            val h = c.preferredSize.height
            if (c in bottom) { bottomY -= h; c.setBounds(i.left, bottomY, width, h); bottomY -= gap }
            else { c.setBounds(i.left, top, width, h); top += h + gap }
        }
    }

    companion object {
        const val TOP = "TOP"
        const val BOTTOM = "BOTTOM"
        const val CENTER = "CENTER"
        const val FILL = 0
    }
}

/** Components added with [LEFT] are placed from the left, [RIGHT] from the right. */
open class HorizontalLayout(private val gap: Int, private val alignment: Int = FILL, private val hGapAround: Int = 0, private val ignored: Any? = null) : LayoutManager2 {
    private val right = mutableSetOf<Component>()

    override fun addLayoutComponent(comp: Component, constraints: Any?) { if (constraints == RIGHT) right.add(comp) else right.remove(comp) }
    override fun addLayoutComponent(name: String?, comp: Component) { if (name == RIGHT) right.add(comp) }
    override fun removeLayoutComponent(comp: Component) { right.remove(comp) }
    override fun maximumLayoutSize(target: Container) = Dimension(Int.MAX_VALUE, Int.MAX_VALUE)
    override fun getLayoutAlignmentX(target: Container) = 0.5f
    override fun getLayoutAlignmentY(target: Container) = 0.5f
    override fun invalidateLayout(target: Container) {}
    override fun minimumLayoutSize(parent: Container) = size(parent) { it.minimumSize }
    override fun preferredLayoutSize(parent: Container) = size(parent) { it.preferredSize }

    private fun size(parent: Container, of: (Component) -> Dimension): Dimension {
        val visible = parent.components.filter { it.isVisible }
        val w = visible.sumOf { of(it).width } + gap * maxOf(0, visible.size - 1)
        val h = visible.maxOfOrNull { of(it).height } ?: 0
        val i = parent.insets
        return Dimension(w + i.left + i.right, h + i.top + i.bottom)
    }

    override fun layoutContainer(parent: Container) {
        val i = parent.insets
        val height = parent.height - i.top - i.bottom
        var left = i.left
        var rightX = parent.width - i.right
        for (c in parent.components.filter { it.isVisible }) {
            val d = c.preferredSize
            val h = if (alignment == FILL) height else minOf(d.height, height)
            val y = i.top + if (alignment == CENTER) (height - h) / 2 else 0
            if (c in right) { rightX -= d.width; c.setBounds(rightX, y, d.width, h); rightX -= gap }
            else { c.setBounds(left, y, d.width, h); left += d.width + gap }
        }
    }

    companion object {
        const val LEFT = "LEFT"
        const val RIGHT = "RIGHT"
        const val CENTER = 0
        const val FILL = 2
    }
}
