/*
 * Adapts a platform row to this package's Row. Cells and buttons go into the parent row. Further
 * rows are added to the panel passed in, each as a new sibling RowImpl rather than a child.
 */
package com.syderix.sberai.ui.dsl

import com.intellij.openapi.util.Ref
import java.awt.event.ActionEvent
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel

internal class RowImpl(private val group: com.intellij.ui.dsl.builder.Panel) : Row {
  /**
   * Must be set before cell or button is called, or the lateinit access throws.
   */
  lateinit var parent: com.intellij.ui.dsl.builder.Row

  override fun <T : JComponent> cell(component: T): Cell<T> {
    return CellImpl(parent.cell(component))
  }

  override fun button(text: String, actionListener: (ActionEvent) -> Unit): Cell<JButton> {
    return CellImpl(parent.button(text, actionListener))
  }

  /**
   * Returns the RowImpl captured inside the platform lambda, so that lambda must run before row
   * returns.
   */
  override fun row(label: String, init: Row.() -> Unit): Row {
    val ref = Ref.create<RowImpl>()
    group.row(label) {
      val rowImpl = RowImpl(group).apply { parent = this@row }
      rowImpl.init()
      ref.set(rowImpl)
    }
    return ref.get()
  }

  override fun row(label: JLabel?, init: Row.() -> Unit): Row {
    val ref = Ref.create<RowImpl>()
    group.row(label) {
      val rowImpl = RowImpl(group).apply { parent = this@row }
      rowImpl.init()
      ref.set(rowImpl)
    }
    return ref.get()
  }
}
