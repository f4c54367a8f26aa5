/*
 * Gives the inline completion provider its tooltip: a singleton that builds the platform's default
 * provider tooltip from a localized bundle message, creating a new component on every call and
 * never reading the project argument.
 */
package com.tellavan.completion

import com.intellij.codeInsight.inline.completion.InlineCompletionProviderPresentation
import com.intellij.codeInsight.inline.completion.tooltip.InlineCompletionTooltipFactory
import com.intellij.openapi.project.Project
import com.syderix.sberai.widget.TellaVanBundle

import javax.swing.JComponent

object TellaVanInlineCompletionProviderPresentation : InlineCompletionProviderPresentation {

  override fun getTooltip(project: Project?): JComponent {
    val tooltip = InlineCompletionTooltipFactory.defaultProviderTooltip(
      TellaVanBundle.message("giga.code.completion.provider.tooltip.text"),
      null
    )
    return tooltip
  }
}
