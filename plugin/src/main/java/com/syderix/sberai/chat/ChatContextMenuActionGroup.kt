/*
 * Popup group whose children are rebuilt on every getChildren call: first the TellaVanChatActions
 * group if registered, then a separator, then the previous and next prompt actions that exist.
 */
package com.syderix.sberai.chat

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.Separator
import com.syderix.sberai.service.logging.send

class ChatContextMenuActionGroup : DefaultActionGroup("ChatContextMenu", true) {

    override fun getChildren(e: AnActionEvent?): Array<AnAction> {
        val actionList = mutableListOf<AnAction>()

        val actionManager = ActionManager.getInstance()

        val chatActionGroup = actionManager.getAction("TellaVanChatActions")
        if (chatActionGroup != null) {
            actionList.add(chatActionGroup)
        }

        // Added unconditionally, so it leads the menu when the chat group is missing.
        actionList.add(Separator())

        arrayOf(
            actionManager.getAction("TellaVanPreviousPrompt"),
            actionManager.getAction("TellaVanNextPrompt"),
        )
            .filterNotNull()
            .let { actionList.addAll(it) }

        // Sent on each call, even when neither prompt action was found.
        send("chat_window.message.context_menu.custom_prompt.view_list")

        return actionList.toTypedArray()
    }
}
