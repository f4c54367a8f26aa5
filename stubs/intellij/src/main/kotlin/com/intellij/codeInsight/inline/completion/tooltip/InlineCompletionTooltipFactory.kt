// Stand-in for the IntelliJ Platform.
package com.intellij.codeInsight.inline.completion.tooltip

import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.JLabel

object InlineCompletionTooltipFactory {
    @JvmStatic
    fun defaultProviderTooltip(comment: String, icon: Icon?): JComponent = JLabel(comment, icon, JLabel.LEADING)
}
