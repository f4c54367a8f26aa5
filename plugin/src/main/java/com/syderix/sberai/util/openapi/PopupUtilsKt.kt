/*
 * Shows a popup just below a component, shifted right by the component's left border inset so it
 * lines up with the content.
 */
@file:JvmName("PopupUtilsKt")

package com.syderix.sberai.util.openapi

import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.ui.awt.RelativePoint
import java.awt.Point
import javax.swing.JComponent

fun JBPopup.showPopupAtBottomLeftCorner(component: JComponent) {
    var leftInset = 0
    val border = component.border
    if (border != null) {
        leftInset = border.getBorderInsets(component).left
    }
    // E.g. a left inset of 4 and a height of 30 give point (4, 30) relative to the component.
    show(RelativePoint(component, Point(leftInset, component.size.height)))
}
