/*
 * Chat button action that, when clicked, passes its event to the action registered under the id
 * ChatAddContextAction.
 */
package com.syderix.sberai.chat

import com.intellij.openapi.actionSystem.ActionManager
import com.syderix.sberai.TellaVanAction
import com.syderix.sberai.action.DumbAwareAction
import com.syderix.sberai.widget.TellaVanBundle

/**
 * Action to add a context to the chat
 */
class AddContextAction : DumbAwareAction(null, TellaVanBundle.lazy("giga.code.chat.message.add.context.button.text"), null, null, {
    /**
     * If no action is registered under that id, the click does nothing.
     */
    ActionManager.getInstance().getAction("ChatAddContextAction")?.actionPerformed(it)
}), TellaVanAction
