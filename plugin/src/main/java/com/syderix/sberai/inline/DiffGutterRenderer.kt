/*
 * Shows a revert icon with a Revert tooltip in the gutter and runs onClick when it is clicked.
 */
package com.syderix.sberai.inline

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.editor.markup.GutterIconRenderer
import com.intellij.openapi.project.DumbAware
import com.syderix.sberai.widget.TellaVanIcons
import javax.swing.Icon

class DiffGutterRenderer(val onClick: () -> Unit = {}) : GutterIconRenderer(), DumbAware {
  private val action = object : AnAction(){
    override fun actionPerformed(e: AnActionEvent) {
      onClick()
    }
  }

  // Equality and hash follow onClick alone, so two renderers built with the same lambda instance
  // are equal.
  override fun equals(other: Any?): Boolean
    = other is DiffGutterRenderer && onClick == other.onClick

  override fun hashCode(): Int
    = onClick.hashCode()

  override fun getIcon(): Icon
    = TellaVanIcons.revert

  override fun getTooltipText()
    = "Revert"

  // The same action instance is returned on every call.
  override fun getClickAction(): AnAction
    = action
}
