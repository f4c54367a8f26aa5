/*
 * Horizontal alignments; convert maps each object to its platform counterpart.
 */
package com.syderix.sberai.ui.dsl

sealed interface AlignX : Align {
  object LEFT : AlignX
  object CENTER : AlignX
  object RIGHT : AlignX
  object FILL : AlignX
}
