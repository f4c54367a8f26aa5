// Stand-in for the IntelliJ Platform: lays components out top to bottom.
package com.intellij.openapi.ui

import java.awt.Container
import java.awt.Dimension
import java.awt.FlowLayout

/**
 * The alignment argument is stored but never read, so components always stack from the top, while
 * the platform class moves the column down for MIDDLE and BOTTOM.
 */
open class VerticalFlowLayout(
    private val alignment: Int,
    private val hGap: Int,
    private val vGap: Int,
    private val fillHorizontally: Boolean,
    private val fillVertically: Boolean,
) : FlowLayout() {
    constructor() : this(TOP, 5, 5, true, false)
    constructor(hGap: Int, vGap: Int) : this(TOP, hGap, vGap, true, false)
    constructor(alignment: Int, fillHorizontally: Boolean, fillVertically: Boolean) : this(alignment, 5, 5, fillHorizontally, fillVertically)

    override fun preferredLayoutSize(target: Container): Dimension = size(target) { it.preferredSize }
    override fun minimumLayoutSize(target: Container): Dimension = size(target) { it.minimumSize }

    private fun size(target: Container, of: (java.awt.Component) -> Dimension): Dimension {
        var w = 0
        var h = 0
        val visible = target.components.filter { it.isVisible }
        for (c in visible) { val d = of(c); w = maxOf(w, d.width); h += d.height }
        if (visible.isNotEmpty()) h += vGap * (visible.size - 1)
        val i = target.insets
        return Dimension(w + i.left + i.right + 2 * hGap, h + i.top + i.bottom + 2 * vGap)
    }

    override fun layoutContainer(target: Container) {
        val i = target.insets
        val width = target.width - i.left - i.right - 2 * hGap
        val visible = target.components.filter { it.isVisible }
        val total = visible.sumOf { it.preferredSize.height } + vGap * maxOf(0, visible.size - 1)
        val extra = if (fillVertically && visible.isNotEmpty()) (target.height - i.top - i.bottom - 2 * vGap - total) / visible.size else 0
        var y = i.top + vGap
        for (c in visible) {
            val d = c.preferredSize
            val w = if (fillHorizontally) width else minOf(d.width, width)
            val h = maxOf(0, d.height + maxOf(0, extra))
            c.setBounds(i.left + hGap, y, w, h)
            y += h + vGap
        }
    }

    companion object {
        const val TOP = 0
        const val MIDDLE = 1
        const val BOTTOM = 2
    }
}
