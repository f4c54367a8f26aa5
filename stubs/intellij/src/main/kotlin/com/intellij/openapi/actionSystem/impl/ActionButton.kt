// Stand-in for the IntelliJ Platform: a button showing an action's icon; a click performs the action.
package com.intellij.openapi.actionSystem.impl

import com.intellij.openapi.actionSystem.ActionButtonComponent
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.ex.ActionButtonLook
import com.intellij.standin.UiData
import java.awt.Color
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Rectangle
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.Icon
import javax.swing.JComponent

open class ActionButton(
    val action: AnAction,
    presentation: Presentation?,
    private val place: String,
    private val minimumSize: Dimension,
) : JComponent(), ActionButtonComponent {
    val presentation: Presentation = presentation ?: action.templatePresentation.clone()
    var look: ActionButtonLook? = ActionButtonLook()
    /**
     * PUSHED is never set here, so pressing shows only the hover state, unlike the platform.
     */
    protected var popState: Int = ActionButtonComponent.NORMAL
        private set
    val icon: Icon get() = presentation.icon ?: com.intellij.icons.AllIcons.General.ContextHelp

    init {
        toolTipText = this.presentation.text
        addMouseListener(object : MouseAdapter() {
            override fun mouseEntered(e: MouseEvent) { popState = ActionButtonComponent.POPPED; repaint() }
            override fun mouseExited(e: MouseEvent) { popState = ActionButtonComponent.NORMAL; repaint() }
            override fun mouseReleased(e: MouseEvent) {
                // This checks the component's enabled flag, not presentation.isEnabled, and skips
                // the update() call the platform makes first.
                if (isEnabled && contains(e.point)) UiData.perform(action, this@ActionButton, place, e, this@ActionButton.presentation)
            }
        })
    }

    override fun getPreferredSize(): Dimension = if (isPreferredSizeSet) super.getPreferredSize() else Dimension(minimumSize)
    override fun getMinimumSize(): Dimension = Dimension(minimumSize)

    override fun paintComponent(g: Graphics) {
        if (popState != ActionButtonComponent.NORMAL) look?.paintLookBackground(g, Rectangle(0, 0, width, height), Color(128, 128, 128, 60))
        icon.paintIcon(this, g, (width - icon.iconWidth) / 2, (height - icon.iconHeight) / 2)
    }
}
