/*
 * A multi-line text input drawn as a filled, rounded box that shows a rounded outline only while
 * it has keyboard focus. The constructor makes it transparent and padded and adds a focus listener
 * that swaps between two prebuilt borders. Painting fills the rounded background first, then lets
 * the text area draw its text on top.
 */
package com.syderix.sberai.widget.common

import com.intellij.ui.JBColor
import com.intellij.ui.RoundedLineBorder
import com.intellij.ui.components.JBTextArea
import com.intellij.util.ui.JBUI
import com.syderix.sberai.widget.toolWindow.chat.util.ChatUtils
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.event.FocusEvent
import java.awt.event.FocusListener
import javax.swing.border.CompoundBorder
import javax.swing.border.EmptyBorder

class RoundedTextArea(
  text: String = "",
  placeHolder: String = "",
  borderColor: JBColor = JBColor(0xC084FF, 0x42454B),
  borderInsets: Int = 8,
  val borderRadius: Int = 16,
) : JBTextArea(text) {

  var placeHolder = placeHolder
  private val normalBorder = EmptyBorder(JBUI.insets(borderInsets, borderInsets, borderInsets, borderInsets))
  /**
   * Wraps the plain padding, so the text keeps the same inner spacing when the rounded line is
   * added on focus.
   */
  private val focusedBorder = CompoundBorder(RoundedLineBorder(borderColor, 16, 2), normalBorder)

  init {
    emptyText.text = this.placeHolder
    // Not opaque, so the default rectangular background is not filled over the rounded shape
    // painted in paintComponent.
    isOpaque = false
    margin = JBUI.emptyInsets()
    border = normalBorder
    wrapStyleWord = true

    addFocusListener(object : FocusListener {
      override fun focusGained(e: FocusEvent) = onFocusGained()
      override fun focusLost(e: FocusEvent) = onFocusLost()
    })
  }

  /**
   * Fills on a copy of the graphics, so the hint and color set here do not reach
   * super.paintComponent, which draws on the original.
   */
  override fun paintComponent(g: Graphics) = with(g.create() as Graphics2D) {
    setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
    color = ChatUtils.COMPONENT_BACKGROUND_COLOR
    fillRoundRect(0, 0, width, height, borderRadius, borderRadius)
    dispose()
    super.paintComponent(g)
  }

  private fun onFocusGained() {
    border = focusedBorder
  }

  private fun onFocusLost() {
    border = normalBorder
  }
}
