/*
 * Shows a row of four right-aligned icon buttons (fork, copy, like and dislike) and forwards their
 * clicks to a Controller. Like and dislike share one reaction state. Clicking the active reaction
 * clears it, and clicking the other one switches to it. The controller is told about each change
 * as an old and new value. setReaction replaces the state from outside without notifying the
 * controller. Both paths then redraw the thumb icons to match.
 */
package com.syderix.sberai.widget.toolWindow.chat

import com.intellij.ui.components.panels.HorizontalLayout
import com.intellij.util.ui.JBUI
import com.syderix.sberai.client.chat.model.Reaction
import com.syderix.sberai.widget.TellaVanBundle
import com.syderix.sberai.widget.TellaVanIcons
import com.syderix.sberai.widget.common.button.RoundedButton
import com.syderix.sberai.widget.toolWindow.chat.util.ChatUtils
import javax.swing.JPanel

class MessageToolbar(val controller: Controller) : JPanel(HorizontalLayout(JBUI.scale(2))) {

    /**
     * Starts with no icon; updateReactions, called from init, assigns the outline or filled thumb.
     */
    private val likeButton = RoundedButton(null, color = ChatUtils.ASSISTANT_BACKGROUND_COLOR).apply {
        toolTipText = TellaVanBundle.message("giga.code.chat.like.message.tooltip")
        addActionListener {
            toggleReaction(Reaction.LIKE)
        }
    }

    private val dislikeButton = RoundedButton(null, color = ChatUtils.ASSISTANT_BACKGROUND_COLOR).apply {
        toolTipText = TellaVanBundle.message("giga.code.chat.dislike.message.tooltip")
        addActionListener {
            toggleReaction(Reaction.DISLIKE)
        }
    }

    private val copyButton = RoundedButton(TellaVanIcons.copy, color = ChatUtils.ASSISTANT_BACKGROUND_COLOR).apply {
        toolTipText = TellaVanBundle.message("giga.code.chat.copy.message.tooltip")
        addActionListener {
            controller.copy()
        }
    }

    private val forkChatButton = RoundedButton(TellaVanIcons.forkChat, color = ChatUtils.ASSISTANT_BACKGROUND_COLOR).apply {
        toolTipText = TellaVanBundle.message("giga.code.chat.fork.message.tooltip")
        addActionListener {
            controller.forkChat()
        }
    }

    /**
     * Declared before init, so it already holds NONE when init calls updateReactions.
     */
    private var reaction = Reaction.NONE

    init {
        isOpaque = false
        background = ChatUtils.ASSISTANT_BACKGROUND_COLOR
        add(forkChatButton, HorizontalLayout.RIGHT)
        add(copyButton, HorizontalLayout.RIGHT)
        add(likeButton, HorizontalLayout.RIGHT)
        add(dislikeButton, HorizontalLayout.RIGHT)
        updateReactions()
    }

    /**
     * The active reaction gets its filled icon and the other gets its outline. The explicit
     * repaints make the new icons show at once.
     */
    private fun updateReactions() {
        likeButton.icon = if (reaction == Reaction.LIKE) TellaVanIcons.thumbUpFill else TellaVanIcons.thumbUpOutline
        dislikeButton.icon = if (reaction == Reaction.DISLIKE) TellaVanIcons.thumbDownFill else TellaVanIcons.thumbDownOutline
        likeButton.repaint()
        dislikeButton.repaint()
    }

    /**
     * Example: with LIKE active, clicking like yields NONE and reports (LIKE, NONE), while
     * clicking dislike reports (LIKE, DISLIKE). The local state is updated before the controller
     * is called, so the callback already sees the new value.
     */
    private fun toggleReaction(target: Reaction) {
        val newVal = if (reaction == target) Reaction.NONE else target
        val oldVal = reaction
        reaction = newVal
        if (oldVal != newVal) {
            controller.onToggle(oldVal, newVal)
        }
        updateReactions()
    }

    /**
     * Bypasses onToggle, so it can sync a reaction known elsewhere without reporting it back as a
     * user action.
     */
    fun setReaction(value: Reaction) {
        reaction = value
        updateReactions()
    }

    interface Controller {
        fun onToggle(oldValue: Reaction, newValue: Reaction)
        fun showDiff()
        fun copy()
        fun forkChat()
    }
}
