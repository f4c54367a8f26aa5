// Stand-in for the IntelliJ Platform: the UI scale is 1.
package com.intellij.ui.scale

import javax.swing.Icon

object JBUIScale {
    @JvmStatic fun scale(i: Int): Int = i
    @JvmStatic fun scale(f: Float): Float = f
    @JvmStatic fun <T : Icon> scaleIcon(icon: T): T = icon
}
