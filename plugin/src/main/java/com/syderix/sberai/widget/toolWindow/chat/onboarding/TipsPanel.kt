/*
 * Builds a transparent vertical stack of icon-and-text labels, one per tip, spaced 12 scaled
 * pixels apart inside a 12-pixel empty border. The init block asks tips for the chosen set's icon
 * and message-key pairs, and turns each pair into a left-aligned label whose text comes from the
 * resource bundle.
 */
package com.syderix.sberai.widget.toolWindow.chat.onboarding

import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.panels.VerticalLayout
import com.intellij.util.ui.JBUI
import com.syderix.sberai.widget.TellaVanBundle
import com.syderix.sberai.widget.TellaVanIcons
import javax.swing.Icon
import javax.swing.JPanel
import javax.swing.SwingConstants

/**
 * A column of tips with icons. [index] picks the set: 0 code completion, 1 chat, 2 agent,
 * 3 prompt library.
 */
class TipsPanel(index: Int) : JPanel(VerticalLayout(JBUI.scale(12))) {
    init {
        border = JBUI.Borders.empty(12)
        // Not opaque, so the parent's background shows through behind the tips.
        isOpaque = false
        tips(index).forEach { (icon, key) ->
            add(JBLabel("<html>${TellaVanBundle.message(key)}</html>", icon, SwingConstants.LEFT))
        }
    }

    /**
     * Any index other than 0, 1 or 2 falls to the else branch, so 3, -1 or 9 all give the prompt
     * library tip.
     */
    private fun tips(index: Int): List<Pair<Icon, String>> = when (index) {
        0 -> listOf(TellaVanIcons.completion to "giga.code.chat.onboarding.tip.completion")
        1 -> listOf(
            TellaVanIcons.ask to "giga.code.chat.onboarding.tip.ask",
            TellaVanIcons.commands to "giga.code.chat.onboarding.tip.commands",
        )
        2 -> listOf(TellaVanIcons.aiEditor to "giga.code.chat.onboarding.tip.agent")
        else -> listOf(TellaVanIcons.doc to "giga.code.chat.onboarding.tip.prompts")
    }
}
