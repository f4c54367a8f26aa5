/*
 * Groups two AWT colors into one immutable value with structural equality.
 */
package com.syderix.sberai.widget.toolWindow.chat.util

import java.awt.Color

data class ColorPalette(val color1: Color, val color2: Color) {
}
