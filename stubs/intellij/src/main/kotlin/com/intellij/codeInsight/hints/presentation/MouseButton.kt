// Stand-in for the IntelliJ Platform.
package com.intellij.codeInsight.hints.presentation

import java.awt.event.MouseEvent
import javax.swing.SwingUtilities

enum class MouseButton { Left, Middle, Right }

fun MouseEvent.getMouseButton(): MouseButton? = when {
    SwingUtilities.isLeftMouseButton(this) -> MouseButton.Left
    SwingUtilities.isMiddleMouseButton(this) -> MouseButton.Middle
    SwingUtilities.isRightMouseButton(this) -> MouseButton.Right
    else -> null
}
