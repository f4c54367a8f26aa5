/*
 * Wraps one placed component so its alignment can be set in a chain.
 */
package com.syderix.sberai.ui.dsl

import javax.swing.JComponent

interface Cell<T : JComponent> {
  fun align(align: Align): Cell<T>
}
