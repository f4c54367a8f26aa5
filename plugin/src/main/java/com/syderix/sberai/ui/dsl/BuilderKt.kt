/*
 * Builds a platform DialogPanel through this package's wrappers and translates this package's
 * alignments into platform ones. panel wraps the platform panel in a PanelImpl and runs the
 * caller's init on it.
 */
@file:JvmName("BuilderKt")

package com.syderix.sberai.ui.dsl

import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.dsl.builder.plus

fun panel(init: Panel.() -> Unit): DialogPanel {
  return com.intellij.ui.dsl.builder.panel {
    PanelImpl(this).apply(init)
  }
}


/**
 * Each single-axis object maps one to one. For AlignBoth, each axis is converted on its own; the
 * casts hold because each field has its axis type. The two results are then joined, so FILL + TOP
 * becomes platform FILL + TOP.
 */
internal fun convert(align: Align): com.intellij.ui.dsl.builder.Align {
  return when (align) {
    AlignX.LEFT -> com.intellij.ui.dsl.builder.AlignX.LEFT
    AlignX.CENTER -> com.intellij.ui.dsl.builder.AlignX.CENTER
    AlignX.RIGHT -> com.intellij.ui.dsl.builder.AlignX.RIGHT
    AlignX.FILL -> com.intellij.ui.dsl.builder.AlignX.FILL
    AlignY.TOP -> com.intellij.ui.dsl.builder.AlignY.TOP
    AlignY.CENTER -> com.intellij.ui.dsl.builder.AlignY.CENTER
    AlignY.BOTTOM -> com.intellij.ui.dsl.builder.AlignY.BOTTOM
    AlignY.FILL -> com.intellij.ui.dsl.builder.AlignY.FILL
    is AlignBoth -> {
      val x = convert(align.alignX) as com.intellij.ui.dsl.builder.AlignX
      val y = convert(align.alignY) as com.intellij.ui.dsl.builder.AlignY
      x + y

    }
  }
}
