/*
 * A panel whose preferred size is the JXPanel's own size enlarged by its current insets on every
 * side.
 */
package com.syderix.sberai.widget.common

import org.jdesktop.swingx.JXPanel
import java.awt.Dimension
import java.awt.LayoutManager

open class ShadowPanel(layout: LayoutManager) : JXPanel(layout) {

  override fun getPreferredSize(): Dimension {
    val size = super.getPreferredSize()
    val i = insets
    size.width += i.left + i.right
    size.height += i.top + i.bottom
    return size
  }
}
