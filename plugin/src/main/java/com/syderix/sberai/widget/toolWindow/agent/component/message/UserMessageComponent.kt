/*
 * Shows a user message from an agent chat by passing its raw text and attached files to
 * UserMessageViewBase, fixed to agent chat mode. Each feature is turned on only by the callbacks
 * supplied. The subagent view passes just the message and project, so both checkpoint and quick
 * edit stay off there.
 */
package com.syderix.sberai.widget.toolWindow.agent.component.message

import com.intellij.openapi.project.Project
import com.intellij.util.ui.JBUI
import com.syderix.sberai.agent.Message
import com.syderix.sberai.widget.toolWindow.chat.input.ContextFile
import com.syderix.sberai.widget.toolWindow.chat.model.ChatMode
import com.syderix.sberai.widget.toolWindow.common.UserMessageViewBase

/**
 * Redo requires a concrete UserMessage plus a checkpoint callback. Quick edit requires its send
 * callback.
 */
class UserMessageComponent(
    userMessage: Message.AbstractUserMessage,
    project: Project? = null,
    onCheckpoint: (() -> Unit)? = null,
    onRedoCheckpoint: (() -> Unit)? = null,
    onQuickEditSend: ((String, List<ContextFile>) -> Unit)? = null,
    onEditModeEnter: (() -> Boolean)? = null
) : UserMessageViewBase(
    initialText = userMessage.rawText,
    initialFiles = userMessage.files,
    project = project,
    checkpointEnabled = userMessage is Message.UserMessage && onCheckpoint != null,
    quickEditEnabled = onQuickEditSend != null,
    onCheckpoint = onCheckpoint,
    onRedoCheckpoint = onRedoCheckpoint,
    onQuickEditSend = onQuickEditSend,
    onEditModeEnter = onEditModeEnter,
    chatMode = ChatMode.AGENT
) {
    /**
     * Null for user-message types other than UserMessage.
     */
    val messageId = (userMessage as? Message.UserMessage)?.id

    init {
        // Insets are top 12, left 2, bottom 8 and right 2, in scaled pixels, leaving more space
        // above a message than below it.
        border = JBUI.Borders.empty(12, 2, 8, 2)
    }
}
