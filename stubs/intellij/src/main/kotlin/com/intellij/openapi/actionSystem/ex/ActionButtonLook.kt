// Stand-in for the IntelliJ Platform.
package com.intellij.openapi.actionSystem.ex

import java.awt.Color
import java.awt.Graphics
import java.awt.Rectangle

open class ActionButtonLook {
    /**
     * Fills the whole rectangle without rounded corners.
     */
    open fun paintLookBackground(g: Graphics, rect: Rectangle, color: Color) {
        g.color = color
        g.fillRect(rect.x, rect.y, rect.width, rect.height)
    }
}
