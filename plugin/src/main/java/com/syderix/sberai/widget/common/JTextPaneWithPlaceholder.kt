/*
 * A wrapping text area that shows a placeholder while it is empty. It can work out a height that
 * fits its text between a minimum and maximum number of lines.
 */
package com.syderix.sberai.widget.common

import com.intellij.ui.components.JBTextArea
import com.intellij.util.ui.JBUI
import com.syderix.sberai.util.string.StringUtils
import java.awt.Insets
import javax.swing.UIManager
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

class JTextPaneWithPlaceholder(
  placeholder: String
) : JBTextArea() {
  init {
    margin = Insets(4, 4, 4, 4)
    font = font.deriveFont(14f)
    lineWrap = true
    wrapStyleWord = true
    emptyText.text = placeholder
  }

  /**
   * Рассчитываем, сколько строк разбивает текущий текст
   * с учетом текущей ширины области ввода
   * и возвращаем высоту области
   */
  fun calcHeight(minLines: Int, maxLines: Int): Int {
    val font = font ?: UIManager.getFont("Label.font")
    val fontMetrics = getFontMetrics(font)
    val lineHeight = fontMetrics.height + JBUI.scale(2)
    val widthLimit = width - (margin.left + margin.right)

    var height = 0.0
    with(this.text) {
      if (isNotEmpty()) {
        // The row count is the full text width divided by the usable width. For example, 900 px of
        // text in 300 px gives 3 rows. Line breaks are not counted here; preferredHeight covers
        // them.
        val rows = max(1.0, fontMetrics.stringWidth(this).toDouble() / widthLimit).roundToInt()
        height = rows * lineHeight.toDouble()
      }
    }
    //add 10% for padding
    height *= 1.1

    //переопределяем высоту с экономным размером
    // (например, когда удаляем часть текста)
    val minTabHeight = minLines * lineHeight
    val maxTabHeight = maxLines * lineHeight
    // Taking the larger of this and the wrapped estimate covers both long lines and many short
    // lines.
    val preferredHeight = StringUtils.countLines(text) * lineHeight
    val resultHeight = max(height.roundToInt(), preferredHeight)

    return margin.top + margin.bottom +
        max(minTabHeight, min(maxTabHeight, resultHeight))
  }
}
