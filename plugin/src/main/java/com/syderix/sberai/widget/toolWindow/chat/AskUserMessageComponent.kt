/*
 * Renders the user's half of an Ask exchange from the request stored under pairId, handing its
 * text and context files to the shared user-message view with quick edit on. The code snippet and
 * rules go into an extra panel below the message. updateRequest later refreshes the text, the
 * files and that panel from a new request in the same way. If no pair is stored, the text is
 * empty, there are no files and the extras panel is never filled.
 */
package com.syderix.sberai.widget.toolWindow.chat

import com.intellij.openapi.project.Project
import com.syderix.sberai.agent.ContextFileState
import com.syderix.sberai.agent.ContextFileType
import com.syderix.sberai.client.chat.model.UserRequest
import com.syderix.sberai.service.chat.storage.ChatStorage
import com.syderix.sberai.widget.toolWindow.chat.input.ContextFile
import com.syderix.sberai.widget.toolWindow.chat.model.ChatMode
import com.syderix.sberai.widget.toolWindow.common.UserMessageViewBase
import java.util.UUID

/**
 * The user's side of an Ask pair: the request text with its files, its code snippet and rules below.
 * A click opens it for a quick edit, which is sent again through [onEditSend].
 */
class AskUserMessageComponent(
    val pairId: UUID,
    storageGetter: () -> ChatStorage,
    project: Project,
    onEditSend: (String, List<ContextFile>) -> Unit,
    onEnterEditMode: () -> Boolean,
) : UserMessageViewBase(
    initialText = storageGetter().get(pairId)?.request?.rawContent.orEmpty(),
    initialFiles = storageGetter().get(pairId)?.request?.let(::filesOf).orEmpty(),
    project = project,
    quickEditEnabled = true,
    onQuickEditSend = onEditSend,
    onEditModeEnter = onEnterEditMode,
    chatMode = ChatMode.ASK,
) {
    private val snippets = SnippetPanel(project)

    init {
        // The panel is placed in the layout first, so showExtras only has to fill it; it stays
        // empty when storage has no request for this pair.
        addAdditionalContent(snippets)
        storageGetter().get(pairId)?.request?.let(::showExtras)
    }

    fun updateRequest(request: UserRequest) {
        getTextArea().text = request.rawContent
        updateInitialFiles(filesOf(request))
        showExtras(request)
    }

    private fun showExtras(request: UserRequest) {
        // Clearing first makes a repeated call replace the earlier snippet and rules instead of
        // appending to them.
        snippets.removeAll()
        request.codeSnippet?.let(snippets::addSnippet)
        request.rules.forEach(snippets::addRule)
        // Hidden when the request has neither a snippet nor rules, relying on addSnippet and
        // addRule to add child components.
        snippets.isVisible = snippets.componentCount > 0
        revalidate()
    }

    private companion object {
        /**
         * Every context entry becomes a plain FILE state built from its path and content.
         */
        fun filesOf(request: UserRequest): List<ContextFileState> =
            request.context.map { ContextFileState(it.relativePath, it.content, ContextFileType.FILE) }
    }
}
