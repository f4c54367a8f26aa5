/*
 * Adding an AlignX and an AlignY in either order gives the same combined alignment.
 */
@file:JvmName("AlignKt")

package com.syderix.sberai.ui.dsl

operator fun AlignX.plus(alignY: AlignY): Align {
  return AlignBoth(this, alignY)
}

operator fun AlignY.plus(alignX: AlignX): Align {
  return AlignBoth(alignX, this)
}
