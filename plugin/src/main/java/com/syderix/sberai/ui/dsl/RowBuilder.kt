/*
 * Shared ability to add rows labelled by text, by a JLabel, or by nothing.
 */
package com.syderix.sberai.ui.dsl

import javax.swing.JLabel
import org.jetbrains.annotations.Nls

interface RowBuilder {
  fun row(@Nls label: String, init: Row.() -> Unit): Row
  fun row(label: JLabel? = null, init: Row.() -> Unit): Row
}
