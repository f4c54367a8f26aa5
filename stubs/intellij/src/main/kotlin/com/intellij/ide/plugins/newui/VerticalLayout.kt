// Stand-in for the IntelliJ Platform: children stacked top to bottom at full width, with a gap.
package com.intellij.ide.plugins.newui

import java.awt.Component
import java.awt.Container
import java.awt.Dimension
import java.awt.LayoutManager

open class VerticalLayout(private val gap: Int, private val width: Int = -1) : LayoutManager {
    override fun addLayoutComponent(name: String?, comp: Component?) {}
    override fun removeLayoutComponent(comp: Component?) {}
    override fun preferredLayoutSize(parent: Container) = size(parent) { it.preferredSize }
    override fun minimumLayoutSize(parent: Container) = size(parent) { it.minimumSize }

    private fun size(parent: Container, of: (Component) -> Dimension): Dimension {
        val visible = parent.components.filter { it.isVisible }
        val w = visible.maxOfOrNull { of(it).width } ?: 0
        // Three visible children 20 high with a gap of 4 give a height of 68, and no visible
        // children give 0.
        val h = visible.sumOf { of(it).height } + gap * (visible.size - 1).coerceAtLeast(0)
        val i = parent.insets
        // width only sets a minimum for the reported sizes, and layoutContainer ignores it.
        return Dimension(maxOf(w, width) + i.left + i.right, h + i.top + i.bottom)
    }

    override fun layoutContainer(parent: Container) {
        val i = parent.insets
        var y = i.top
        val w = parent.width - i.left - i.right
        for (c in parent.components) {
            if (!c.isVisible) continue
            val h = c.preferredSize.height
            c.setBounds(i.left, y, w, h)
            y += h + gap
        }
    }
}
