/*
 * Adapts a platform panel to this package's Panel. Each method starts the matching platform
 * builder and captures the RowImpl created inside its lambda through a Ref. It relies on that
 * lambda having run before the call returns.
 */
package com.syderix.sberai.ui.dsl

import com.intellij.openapi.util.Ref
import javax.swing.JLabel

internal class PanelImpl(
  private val panel: com.intellij.ui.dsl.builder.Panel
) : Panel {
  override fun group(title: String?, indent: Boolean, init: Row.() -> Unit): Row {
    val ref = Ref.create<RowImpl>()
    val rowGroup = panel.group(title, indent) {
      val rowImpl = RowImpl(this)
      ref.set(rowImpl)
    }
    // Init runs only after the group's lambda returns, with the group row as parent; nested rows
    // go to the group's inner panel.
    ref.get().apply { parent = rowGroup }.init()
    return ref.get()
  }

  override fun row(label: String, init: Row.() -> Unit): Row {
    val ref = Ref.create<RowImpl>()
    panel.row(label) {
      // Rows nested from init are added to this same panel, not beneath this row.
      val rowImpl = RowImpl(panel).apply { parent = this@row }
      rowImpl.init()
      ref.set(rowImpl)
    }
    return ref.get()
  }

  override fun row(label: JLabel?, init: Row.() -> Unit): Row {
    val ref = Ref.create<RowImpl>()
    panel.row(label) {
      val rowImpl = RowImpl(panel).apply { parent = this@row }
      rowImpl.init()
      ref.set(rowImpl)
    }
    return ref.get()
  }
}
