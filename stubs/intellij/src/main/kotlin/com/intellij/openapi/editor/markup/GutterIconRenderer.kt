// Stand-in for the IntelliJ Platform.
package com.intellij.openapi.editor.markup

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import javax.swing.Icon

abstract class GutterIconRenderer {
    enum class Alignment { LEFT, RIGHT, CENTER }

    abstract fun getIcon(): Icon
    open fun getTooltipText(): String? = null
    open fun getClickAction(): AnAction? = null
    open fun getPopupMenuActions(): ActionGroup? = null
    open fun isNavigateAction(): Boolean = false
    open fun getAlignment(): Alignment = Alignment.CENTER
    abstract override fun equals(other: Any?): Boolean
    abstract override fun hashCode(): Int
}
