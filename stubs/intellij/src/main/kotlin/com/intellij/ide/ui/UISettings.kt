// Stand-in for the IntelliJ Platform.
package com.intellij.ide.ui

import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints

open class UISettings {
    companion object {
        /**
         * Always turns text antialiasing on and skips contexts that are not Graphics2D.
         */
        @JvmStatic fun setupAntialiasing(g: Graphics) {
            (g as? Graphics2D)?.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        }
    }
}
