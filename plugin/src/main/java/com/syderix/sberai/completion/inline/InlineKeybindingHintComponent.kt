/*
 * Wraps a colored text component in a borderless, opaque panel that fills its centre with it and
 * copies its background, then refreshes layout and painting.
 */
package com.syderix.sberai.completion.inline

import com.intellij.ui.SimpleColoredComponent
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import javax.swing.JPanel

class InlineKeybindingHintComponent(
    component: SimpleColoredComponent
) : JPanel(BorderLayout()) {

    init {
        border = JBUI.Borders.empty()
        add(component, BorderLayout.CENTER)
        isOpaque = true
        background = component.background
        revalidate()
        repaint()
    }

}
