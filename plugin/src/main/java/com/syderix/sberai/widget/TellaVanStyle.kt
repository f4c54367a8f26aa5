/*
 * Supplies the plug-in's shared font set, whose Fonts instance is created lazily on first access.
 * Each font is a getter, so every read builds a new JBFont, and the semibold variants apply
 * asBold() to their base font.
 */
package com.syderix.sberai.widget

import com.intellij.util.ui.JBFont
import com.intellij.util.ui.JBUI

object TellaVanStyle {
  val fonts by lazy { Fonts() }

  class Fonts {
    val h1: JBFont get() = JBFont.label().biggerOn(7f).asBold()
    val h2: JBFont get() = JBFont.h3()

    val regular: JBFont get() = JBFont.regular()
    val regularSemibold: JBFont get() = regular.asBold()

    val default: JBFont get() = JBUI.Fonts.label(12.5f)
    val defaultSemibold: JBFont get() = default.asBold()

    val paragraph: JBFont get() = JBUI.Fonts.label(13.5f)

    val medium: JBFont get() = JBFont.medium()
    val mediumSemibold: JBFont get() = medium.asBold()

    val small: JBFont get() = JBFont.small()
    val smallSemibold: JBFont get() = small.asBold()

    /**
     * label is an alias of regular, not of JBFont.label().
     */
    val label: JBFont get() = regular
  }
}
