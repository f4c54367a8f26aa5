/*
 * Opens the platform ColorIcon for subclassing, passing every constructor argument through
 * unchanged.
 */
package com.syderix.sberai.ui

import java.awt.Color

open class ColorIcon(width: Int, height: Int, colorWidth: Int, colorHeight: Int, color: Color, border: Boolean, arcSize: Int) :
    com.intellij.util.ui.ColorIcon(width, height, colorWidth, colorHeight, color, border, arcSize) {
}
