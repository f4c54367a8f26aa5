// Stand-in for the IntelliJ Platform.
package com.intellij.ui.awt

import java.awt.Component
import java.awt.Point
import javax.swing.SwingUtilities

class RelativePoint(val component: Component, val point: Point) {
    val screenPoint: Point get() = Point(point).also { if (component.isShowing) SwingUtilities.convertPointToScreen(it, component) }
}
