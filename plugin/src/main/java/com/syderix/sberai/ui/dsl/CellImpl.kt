/*
 * Converts the alignment, forwards it to the platform cell and returns itself for chaining.
 */
package com.syderix.sberai.ui.dsl

import javax.swing.JComponent

internal class CellImpl<T : JComponent>(
  private val cell: com.intellij.ui.dsl.builder.Cell<T>
) : Cell<T> {
  override fun align(align: Align): CellImpl<T> {
    cell.align(convert(align))
    return this
  }
}
