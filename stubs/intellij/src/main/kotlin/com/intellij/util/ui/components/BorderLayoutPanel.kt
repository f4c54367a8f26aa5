// Stand-in for the IntelliJ Platform.
package com.intellij.util.ui.components

import java.awt.BorderLayout
import java.awt.Component
import javax.swing.JPanel

/**
 * Gaps are used unscaled here; the platform scales them.
 */
open class BorderLayoutPanel(hgap: Int = 0, vgap: Int = 0) : JPanel(BorderLayout(hgap, vgap)) {
    fun addToCenter(c: Component): BorderLayoutPanel = apply { add(c, BorderLayout.CENTER) }
    fun addToLeft(c: Component): BorderLayoutPanel = apply { add(c, BorderLayout.WEST) }
    fun addToRight(c: Component): BorderLayoutPanel = apply { add(c, BorderLayout.EAST) }
    fun addToTop(c: Component): BorderLayoutPanel = apply { add(c, BorderLayout.NORTH) }
    fun addToBottom(c: Component): BorderLayoutPanel = apply { add(c, BorderLayout.SOUTH) }
}
