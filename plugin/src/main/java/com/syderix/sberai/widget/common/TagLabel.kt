/*
 * A non-focusable tag button showing text and an optional icon. If updateButton or the
 * close-button tooltip throws NoSuchMethodError at runtime, the error is ignored and the icon is
 * still set directly on the inner button.
 */
package com.syderix.sberai.widget.common

import com.intellij.execution.ui.TagButton
import com.intellij.openapi.actionSystem.AnActionEvent

import javax.swing.Icon

class TagLabel(
    text: String,
    icon: Icon? = null,
    action: (AnActionEvent) -> Unit = {}
) : TagButton(text, action) {
    init {
        isFocusable = false
        try {
            updateButton(text, icon)

            myCloseButton.toolTipText = "Remove"
        } catch (e: NoSuchMethodError) {
            // do nothing
        }
        myButton.icon = icon
        myButton.isFocusable = false
    }
}
