/*
 * A single row that places any component or a button tied to a listener, and can add further rows.
 */
package com.syderix.sberai.ui.dsl

import java.awt.event.ActionEvent
import javax.swing.JButton
import javax.swing.JComponent

interface Row : RowBuilder {
  fun <T : JComponent> cell(
    component: T
  ): Cell<T>

  fun button(
    text: String,
    actionListener: (ActionEvent) -> Unit
  ): Cell<JButton>
}
