/*
 * Vertical alignments; convert maps each object to its platform counterpart.
 */
package com.syderix.sberai.ui.dsl

sealed interface AlignY : Align {
  object TOP : AlignY
  object CENTER : AlignY
  object BOTTOM : AlignY
  object FILL : AlignY
}
