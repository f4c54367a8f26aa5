/*
 * A label whose icon flips between expand and collapse on each left mouse release, and shows or
 * hides an attached component each time. It starts with the expand icon, so a component attached
 * before any click starts hidden.
 */
package com.syderix.sberai.widget.common

import com.intellij.codeInsight.hints.presentation.MouseButton
import com.intellij.codeInsight.hints.presentation.getMouseButton
import com.intellij.openapi.ui.popup.IconButton
import com.intellij.ui.components.JBLabel
import com.syderix.sberai.widget.TellaVanIcons
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JComponent
import javax.swing.SwingConstants

class CollapsingLabel(text: String) : JBLabel(text) {
  private val expandButton = IconButton("Expand", TellaVanIcons.expand)
  private val collapseButton = IconButton("Collapse", TellaVanIcons.collapse)

  var collapsible: JComponent? = null
    set(value) {
      field = value
      // The component is visible only while the collapse icon is shown, so visibility matches the
      // current icon when it is attached.
      collapsible?.isVisible = icon == collapseButton
    }

  init {
    addMouseListener(object : MouseAdapter() {
      override fun mouseReleased(e: MouseEvent?) {
        val mouseButton = e?.getMouseButton()
        if (mouseButton == MouseButton.Left) {
          this@CollapsingLabel.icon =
            if (this@CollapsingLabel.icon == collapseButton) expandButton else collapseButton
          collapsible?.apply {
            // The layout is revalidated so the space of the shown or hidden component is updated.
            isVisible = !isVisible
            // сообщаем менеджеру компоновки, что его child обновился
            parent?.revalidate()
          }
        }
      }
    })

    icon = expandButton
    // Puts the text to the left of the icon.
    horizontalTextPosition = SwingConstants.LEFT
  }
}
