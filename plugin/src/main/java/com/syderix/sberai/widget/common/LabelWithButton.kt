/*
 * A transparent row with a title and an icon that works as a button; each click on the icon passes
 * its mouse event to onClicked.
 */
package com.syderix.sberai.widget.common

import java.awt.FlowLayout
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.Icon
import javax.swing.JLabel
import javax.swing.JPanel

/**
 * Заголовок с кнопкой-иконкой
 */
class LabelWithButton(
  title: String,
  buttonIcon: Icon,
  buttonTooltip: String,
  onClicked: (e: MouseEvent) -> Unit,
) : JPanel(FlowLayout(FlowLayout.LEFT, 8, 4)) {

  init {
    isOpaque = false

    add(JLabel(title))

    // A plain icon label is used, so it draws no button border or focus, and only the mouse
    // listener makes it clickable.
    val settingsButton = JLabel(buttonIcon).apply {
      toolTipText = buttonTooltip
      addMouseListener(object : MouseAdapter() {
        override fun mouseClicked(e: MouseEvent) {
          onClicked(e)
        }
      })
    }
    add(settingsButton)
  }
}
