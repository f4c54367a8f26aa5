/*
 * A tab header for a JTabbedPane: a label that reads its icon and title from the pane at the tab's
 * current index, followed by a small close button that passes that index to closeHandler. One
 * mouse-motion listener on the pane, installed once and guarded by a pane client property, sets a
 * hover flag on every tab component. The close button forwards its own mouse moves to the pane so
 * these flags stay current while the cursor is over the button. The button draws its cross only
 * for a selected, hovered or rolled-over tab.
 */
package com.syderix.sberai.widget.common

import com.syderix.sberai.util.UiUtils
import java.awt.BasicStroke
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.event.ActionEvent
import java.awt.event.ActionListener
import java.awt.event.MouseEvent
import java.awt.event.MouseMotionAdapter
import javax.swing.BorderFactory
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTabbedPane
import javax.swing.SwingUtilities

/**
 * Кастомный таб
 */
class ButtonTabComponent(
  private val pane: JTabbedPane,
  val closeHandler: (idx: Int) -> Unit = {},
) : JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)) {

  // Written only by onMouseMove, so it reads false until the cursor first moves over the pane.
  private val isHovered: Boolean
    get() = getClientProperty(IS_HOVERED) as? Boolean ?: false

  companion object {
    /** true, если курсор находится в пределах вкладки */
    const val IS_HOVERED = "tellavan.isHovered"

    /** Индикатор того, что [MouseMotionListener] добавлен */
    const val MOUSE_LISTENER_INSTALLED = "tellavan.mouseListenerInstalled"
  }

  init {
    isOpaque = false

    //make JLabel read titles from JTabbedPane
    val label = object : JLabel() {
      override fun getIcon(): Icon? {
        // The index is looked up on every call, so the label follows tabs that are moved or
        // renamed; it is -1 until this component is set as a tab component, and then no icon is
        // shown.
        val i = pane.indexOfTabComponent(this@ButtonTabComponent)
        return if (i != -1) {
          pane.getIconAt(i)
        }
        else null
      }

      override fun getText(): String? {
        val i = pane.indexOfTabComponent(this@ButtonTabComponent)
        return if (i != -1) {
          pane.getTitleAt(i)
        }
        else null
      }
    }

    add(label)
    //add more space between the label and the button
    label.border = BorderFactory.createEmptyBorder(0, 0, 0, 5)
    //add a close button
    add(TabButton())
    //border of the whole component
    border = BorderFactory.createEmptyBorder(2, 0, 0, 0)

    /**
     * [MouseMotionListener] нужно добавлять только один раз
     * когда добавляется первая вкладка
     * и будет применяться ко всем другим вкладкам
     */
    when (pane.getClientProperty(MOUSE_LISTENER_INSTALLED) as? Boolean) {
      // Another tab of this pane already installed the listener, so nothing is added.
      true -> {
      }

      else -> {
        // The listener only reads the pane, so one installed by the first tab serves tabs added
        // later.
        pane.addMouseMotionListener(object : MouseMotionAdapter() {
          override fun mouseMoved(e: MouseEvent) {
            onMouseMove(e)
          }
        })

        pane.putClientProperty(MOUSE_LISTENER_INSTALLED, true)
      }
    }

  }

  /**
   * Переменной состояния [IS_HOVERED] для каждой вкладки задается
   * true, если курсор находится в пределах вкладки, иначе false
   */
  private fun onMouseMove(e: MouseEvent) {
    // Every tab is rewritten on each move, so the tab the cursor has just left gets false again.
    for (tab in 0 until pane.tabCount) {
      (pane.getTabComponentAt(tab) as? ButtonTabComponent)?.putClientProperty(
        IS_HOVERED,
        pane.getBoundsAt(tab).contains(e.point)
      )
    }
  }

  private inner class TabButton : JButton(), ActionListener {
    init {
      val size = 17
      preferredSize = Dimension(size, size)
      toolTipText = "Close"

      isContentAreaFilled = false

      isFocusable = false
      border = BorderFactory.createEtchedBorder()
      isBorderPainted = false

      addActionListener(this@TabButton)

      addMouseMotionListener(object : MouseMotionAdapter() {
        override fun mouseMoved(e: MouseEvent) {
          // The event is converted to pane coordinates because onMouseMove compares its point with
          // the tab bounds from getBoundsAt.
          pane.dispatchEvent(SwingUtilities.convertMouseEvent(this@TabButton, e, pane))
        }
      })
    }

    override fun actionPerformed(e: ActionEvent) {
      val i = pane.indexOfTabComponent(this@ButtonTabComponent)
      // A tab that has already been removed gives -1, and the handler is not called.
      if (i != -1) closeHandler.invoke(i)
    }

    override fun paintComponent(g: Graphics) {
      super.paintComponent(g)

      // не рисуем крестик для невыделенной вкладки
      val i = pane.indexOfTabComponent(this@ButtonTabComponent)
      // Example: a tab at index 2 that is not selected, with the cursor elsewhere, draws no cross;
      // -1 still draws, because the tab is not placed yet.
      val tabBoundsContainMousePosition =
        i == -1 || (pane.selectedIndex == i) || isHovered || model.isRollover
      if (tabBoundsContainMousePosition.not()) return

      //shift the image for pressed buttons
      val g2 = g.create() as Graphics2D
      // The one-pixel shift makes the cross look pushed in while pressed.
      if (model.isPressed) {
        g2.translate(1, 1)
      }

      if (model.isRollover) {
        // With diameter 0, the oval fills the whole button less one pixel on the right and bottom.
        val diameter = 0
        g2.color = UiUtils.getStrongAccentColor(background)
        g2.fillOval(diameter, diameter, width - diameter * 2 - 1, height - diameter * 2 - 1)
      }

      g2.stroke = BasicStroke(1f)
      g2.color = UiUtils.getAccentColor(foreground)
      if (model.isRollover) {
        g2.color = UiUtils.getStrongAccentColor(foreground)
      }

      // With the 17-pixel button, each diagonal runs from 5 to 11, a cross about 6 pixels wide
      // centred in the button.
      val delta = 5
      g2.drawLine(delta, delta, width - delta - 1, height - delta - 1)
      g2.drawLine(width - delta - 1, delta, delta, height - delta - 1)

      g2.dispose()
    }
  }
}
