/*
 * Attaches the file from the action event to the open chat's context, then sends a telemetry
 * event. update shows the action only for a non-directory file while attachments are enabled.
 * addAttachment checks the application, project and file again when it runs.
 */
package com.syderix.sberai.chat

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.application.ApplicationManager
import com.syderix.sberai.TellaVanAction
import com.syderix.sberai.action.DumbAwareAction
import com.syderix.sberai.lifecycle.util.TellaVanToolWindows
import com.syderix.sberai.service.logging.send
import com.syderix.sberai.service.logging.model.telemetry.ChatMessageIdEventPayload
import com.syderix.sberai.service.settings.model.isChatFilesAttachEnabled
import com.syderix.sberai.widget.TellaVanBundle
import com.syderix.sberai.widget.TellaVanIcons
import com.syderix.sberai.widget.toolWindow.chat.input.ChatInputWithTextField

object ChatAddContextAction : DumbAwareAction(
    null,
    TellaVanBundle.lazy("action.ChatAddContextAction.text"),
    TellaVanBundle.lazy("action.ChatAddContextAction.description"),
    TellaVanIcons.tellaVanLogo,
    { event -> ChatAddContextAction.addAttachment(event) },
), TellaVanAction {
    // Read once when the object is first initialized, so update keeps using that value for the
    // object's lifetime.
    private val isAvailable: Boolean = isChatFilesAttachEnabled()

    private fun addAttachment(e: AnActionEvent) {
        // Skips all work once the application is disposed, for example during shutdown.
        if (ApplicationManager.getApplication().isDisposed) {
            return
        }
        val project = e.project ?: return
        // A missing project or file, or a directory, ends the action quietly.
        val file = e.getData(CommonDataKeys.VIRTUAL_FILE) ?: return
        if (file.isDirectory) {
            return
        }
        // Any null step in this chain means nothing is attached and no telemetry is sent.
        TellaVanToolWindows.withChat(project) {
            it.chatPanel
                ?.chatInputPanel
                ?.chatFileMentionManager
                ?.chatContextFileManager
                ?.let { chatContext ->
                    chatContext.addAttachment(file)
                    // Logged only after addAttachment has been called.
                    logAttachFile()
                }
        }
    }

    override fun update(e: AnActionEvent) {
        val file = e.getData(CommonDataKeys.VIRTUAL_FILE)
        // For example, a directory or no file at all hides the action even when attachments are
        // enabled.
        e.presentation.isEnabledAndVisible = file != null && !file.isDirectory && isAvailable
    }

    private fun logAttachFile() {
        // Tags the event with the chat input's next message id, as a string.
        val messageId = ChatInputWithTextField.getNextMessageId.toString()
        send("chat_window.message.attach_file", ChatMessageIdEventPayload(messageId))
    }
}
