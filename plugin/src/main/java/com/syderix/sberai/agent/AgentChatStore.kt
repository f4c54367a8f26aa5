/*
 * Holds the state of one agent chat as an immutable StoreState in a volatile field and replaces it
 * copy-on-write through the synchronized updateStateIf. updateStateIf applies a block only when
 * its predicate passes and the block returns non-null. Most mutators go through
 * updateStateIfAndSave, so the new chat state is passed to AgentHistoryService.saveState. They
 * then notify the ChatListener topic on the project message bus: publishChatChange sends the id
 * and unread flag, and publishChatState sends the list item state. Reads use the volatile field
 * without locking. Tool calls live inside assistant messages, and queued messages, compactions and
 * auto-approve entries are all fields of that same chat state.
 */
package com.syderix.sberai.agent

import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.syderix.sberai.agent.services.AgentHistoryService
import com.syderix.sberai.agent.settings.AutoApproveSink
import com.syderix.sberai.agent.settings.ui.AutoApproveEntry
import com.syderix.sberai.client.chat.model.Reaction
import com.syderix.sberai.service.chat.storage.ChatStorage
import com.syderix.sberai.util.logging.ConsoleLog
import com.syderix.sberai.widget.toolWindow.chat.list.ChatListener
import com.syderix.sberai.widget.toolWindow.chat.state.TokenUsage
import com.syderix.sberai.widget.toolWindow.chat.tabs.CurrentChat
import java.util.UUID

/**
 * Stores the state of a single agent chat.
 */
class AgentChatStore(
    private val project: Project,
    id: UUID? = null,
) : AutoApproveSink {

    /**
     * Readers on any thread see the latest swapped-in snapshot. The private setter is called only
     * inside the synchronized updateStateIf.
     */
    @Volatile
    var state = toStoreState(id)
        private set

    /**
     * Looked up from the project on every access rather than cached in a field.
     */
    private val historyService get() = project.service<AgentHistoryService>()

    val currentToolCall: ToolCall?
        get() = state.chatState.activeToolCall

    fun getToolCall(toolCallId: String): ToolCall? = state.chatState.findToolCall(toolCallId)

    /**
     * With an id, returns that call unless it is a SystemToolCall. Without an id, falls back to
     * the chat's active tool call.
     */
    fun findFailedToolCall(toolCallId: String?): ToolCall? = if (toolCallId != null) {
        getToolCall(toolCallId)?.takeIf { it !is SystemToolCall }
    } else {
        currentToolCall
    }

    fun findAwaitingApprovalToolCall(): ToolCall? = state.chatState.findAwaitingApprovalToolCall()

    /**
     * Busy while a request is running, while the chat state itself reports busy, or during
     * compaction.
     */
    val isBusy: Boolean
        get() = state.isRequestInProgress || state.chatState.isBusy() || state.isCompacting

    val isIdle: Boolean get() = !isBusy

    fun getQueuedMessages(): List<QueuedMessage> = state.chatState.queuedMessages

    fun isQueuePaused(): Boolean = state.chatState.queuePaused

    /**
     * Tries sources in order: the history service by id, then ChatStorage.tryLoad converted to
     * agent form, then the first entry of the history's agentChats, and finally the chat state
     * already held.
     */
    fun loadStateFromHistory(id: UUID?) {
        var chatState = id?.let {
            historyService.loadState(id) ?: ChatStorage.tryLoad(id, project)?.toAgentChatStorage(project)
        }
        chatState = chatState ?: historyService.agentChats.firstOrNull()?.let { historyService.loadState(it.id) }
        chatState = chatState ?: state.chatState
        loadState(chatState.pauseQueueIfRestored())
    }

    // a restored non-empty queue that wasn't paused, or was paused by an interrupt,
    // gets a regular pause so queued messages aren't sent on their own
    private fun AgentChatState.pauseQueueIfRestored(): AgentChatState {
        // Example: a restored queue of 2 messages with queuePaused=false, or one paused by an
        // interrupt, becomes queuePaused=true and queuePausedByInterrupt=false. An empty queue is
        // returned unchanged.
        return if (queuedMessages.isNotEmpty() && (!queuePaused || queuePausedByInterrupt)) {
            copy(queuePaused = true, queuePausedByInterrupt = false)
        } else {
            this
        }
    }

    fun loadState(chatState: AgentChatState) {
        // A tool call that was still running when the state was stored cannot resume, so its
        // status is set to FAILED. A call awaiting approval keeps its status.
        val messages = chatState.messages.map { msg ->
            if (msg is Message.AssistantMessage) {
                val isUnfinished = msg.tool?.status != null &&
                        !isFinalOrAwaitingApprovalStatus(msg.tool.status) // consider failure only unfinished execution
                msg.copy(
                    tool = if (isUnfinished) msg.tool.withStatus(ToolCallStatus.FAILED) else msg.tool,
                )
            } else {
                msg
            }
        }

        // Only chatState is swapped in. The other StoreState fields, such as isRequestInProgress,
        // keep their current values.
        updateStateAndSave { current ->
            current.copy(
                chatState = chatState.copy(messages = messages),
            )
        }

        // Both events fire, because a loaded chat can differ in both content and list item status.
        publishChatChange()
        publishChatState()
    }

    val isAwaitingApproval: Boolean get() = state.isAwaitingApproval

    /**
     * hasChatNameEditedByUser is overwritten on every call, so an automatic rename with the
     * default fromUser=false clears an earlier user edit flag.
     */
    fun updateChatName(chatName: String, fromUser: Boolean = false) {
        updateStateAndSave { state ->
            state.copy(
                chatState = state.chatState.copy(
                    chatName = chatName,
                    hasChatNameEditedByUser = fromUser,
                ),
            )
        }
    }

    fun setPlanMode(planMode: Boolean) {
        // Changes memory only when the value differs. Nothing is saved or published.
        updateStateIf({ it.chatState.planMode != planMode }) { state ->
            state.copy(
                chatState = state.chatState.copy(
                    planMode = planMode,
                ),
            )
        }
    }

    fun addMessage(message: Message) {
        // Empty assistant messages are skipped in the console log but still appended below.
        if (message !is Message.AssistantMessage || !message.isEmpty()) {
            ConsoleLog.info { message }
        }

        // The unread flag is set to true only when this chat is not the one CurrentChat reports.
        // Adding to the shown chat sets it to false.
        val newState = updateStateAndSave { state ->
            val isCurrent = state.chatState.id == CurrentChat.get(project)
            state.copy(
                chatState = state.chatState.copy(
                    messages = state.chatState.messages + message,
                    hasUnreadMessages = !isCurrent,
                ),
            )
        }

        if (newState != null) {
            publishChatChange()
        }
    }

    fun hideLastAssistantMessage() {
        // Does nothing unless the last message is an assistant message. That message is replaced
        // by a hidden copy.
        val lastMsg = state.lastMessage() as? Message.AssistantMessage ?: return
        updateLastMessage(lastMsg.copy(hidden = true))
    }

    fun updateLastAssistantMessage(
        message: Message.AssistantMessage,
        shouldSave: Boolean = true,
        targetMessageId: String? = null,
    ): Message.AssistantMessage {
        // Filled inside the block, which runs synchronously under the lock. The block always
        // returns a state, so requireNotNull holds.
        var updatedMessage: Message.AssistantMessage? = null

        val updateExistingMessage: (StoreState) -> StoreState? =  { storeState ->
            val messages = storeState.chatState.messages
            val index = if (targetMessageId != null) {
                // With a target id, the last assistant message carrying that id is chosen.
                // Otherwise the last assistant message of the same subagent is chosen, where a
                // null subagentId matches only null.
                messages.indexOfLast { it is Message.AssistantMessage && it.id == targetMessageId }
            } else {
                messages.indexOfLast { it is Message.AssistantMessage && it.subagentId == message.subagentId }
            }
            val previousMessage = messages.getOrNull(index) as? Message.AssistantMessage
            val newMessage = message.copy(
                tool = message.tool ?: previousMessage?.tool,
                hidden = message.hidden || previousMessage?.hidden == true, // enforce continuing hidden state
                id = previousMessage?.id ?: targetMessageId ?: message.id, // reuse message id to K.I.S.S. the UI
                reaction = previousMessage?.reaction ?: message.reaction, // keep existing reaction
            )
            updatedMessage = newMessage

            storeState.copy(
                chatState = storeState.chatState.copy(
                    messages = if (index >= 0) {
                        // Example: the previous message has id "a", is hidden and has a tool; the
                        // incoming message has id "b", hidden=false and no tool. The result has id
                        // "a", hidden=true and the previous tool, and it is written at the same
                        // index.
                        messages.replace(index, newMessage)
                    } else {
                        // No matching message is found, so the merged message is appended instead.
                        messages + newMessage
                    },
                    hasUnreadMessages = true,
                ),
            )
        }

        // With shouldSave=false the change stays in memory only. Neither branch publishes an
        // event.
        if (shouldSave) {
            updateStateAndSave(updateExistingMessage)
        } else {
            updateState(updateExistingMessage)
        }

        return requireNotNull(updatedMessage)
    }

    // removes the last empty assistant message of the given subagent
    fun removeEmptyAssistantMessage(subagentId: String): Boolean {
        // Only the latest empty assistant message of that subagent is removed. The method returns
        // false, saves nothing and publishes nothing when there is none.
        val newState = updateStateAndSave { state ->
            val messages = state.chatState.messages
            val index = messages.indexOfLast { it is Message.AssistantMessage && it.subagentId == subagentId && it.isEmpty() }
            if (index < 0) {
                return@updateStateAndSave null
            }

            state.copy(
                chatState = state.chatState.copy(
                    messages = messages.toMutableList().apply { removeAt(index) },
                    hasUnreadMessages = true,
                ),
            )
        }

        if (newState != null) {
            publishChatChange()
        }

        return newState != null
    }

    /**
     * Replaces the last message whatever its type. On an empty list, dropLast yields an empty
     * list, so the message is simply added. No event is published.
     */
    fun updateLastMessage(message: Message, shouldSave: Boolean = true) {
        val update: (StoreState) -> StoreState? = { state ->
            state.copy(
                chatState = state.chatState.copy(
                    messages = state.chatState.messages.dropLast(1) + message,
                    hasUnreadMessages = true,
                ),
            )
        }

        if (shouldSave) {
            updateStateAndSave(update)
        } else {
            updateState(update)
        }
    }

    fun removeLastMessage(predicate: (StoreState) -> Boolean): StoreState? = updateStateIfAndSave(predicate) { state ->
        val oldState = state.chatState
        // Index of the message being dropped. Example: with 5 messages it is 4, so a compaction at
        // messageIndex 4 is pruned and one at 3 is kept.
        val truncationIndex = oldState.messages.size - 1
        // historyJson is cleared because the serialized history no longer matches the shortened
        // message list.
        val newChatState = oldState.copy(
            messages = oldState.messages.dropLast(1),
            compactions = oldState.compactions.pruneCompactionsAfter(truncationIndex),
            hasUnreadMessages = true,
            historyJson = null,
        )
        state.copy(chatState = newChatState)
    }

    /**
     * Publishes the list item state, not a chat change.
     */
    fun setError(error: String, retriable: Boolean) {
        val newState = updateStateAndSave { state ->
            state.copy(
                chatState = state.chatState.copy(
                    error = ErrorInfo(error, retriable),
                ),
            )
        }

        if (newState != null) {
            publishChatState()
        }
    }

    fun clearError() {
        // Writes and saves only when an error is present. No event is sent.
        updateStateIfAndSave({ it.chatState.error != null }) { state ->
            state.copy(
                chatState = state.chatState.copy(
                    error = null,
                ),
            )
        }
    }

    /**
     * Appends without checking ids, so duplicate ids can coexist. removeQueued drops all of them,
     * while takeQueued returns the first.
     */
    fun enqueue(msg: QueuedMessage) {
        val newState = updateStateAndSave { state ->
            state.copy(
                chatState = state.chatState.copy(
                    queuedMessages = state.chatState.queuedMessages + msg,
                ),
            )
        }

        if (newState != null) {
            publishChatChange()
        }
    }

    fun removeQueued(id: String) {
        val newState = updateStateIfAndSave({ state -> state.chatState.queuedMessages.any { it.id == id } }) { state ->
            state.copy(
                chatState = state.chatState.copy(
                    queuedMessages = state.chatState.queuedMessages.filterNot { it.id == id },
                ),
            )
        }

        if (newState != null) {
            publishChatChange()
        }
    }

    /**
     * FIFO removal of the head. It does not check queuePaused. When the queue is empty the
     * predicate fails, so nothing is saved or published and null is returned.
     */
    fun dequeueFirst(): QueuedMessage? {
        var head: QueuedMessage? = null

        val newState = updateStateIfAndSave({ it.chatState.queuedMessages.isNotEmpty() }) { state ->
            head = state.chatState.queuedMessages.first()
            state.copy(
                chatState = state.chatState.copy(
                    queuedMessages = state.chatState.queuedMessages.drop(1),
                ),
            )
        }

        if (newState != null) {
            publishChatChange()
        }

        return head
    }

    /**
     * Returns the first entry with the id but removes every entry carrying it.
     */
    fun takeQueued(id: String): QueuedMessage? {
        var taken: QueuedMessage? = null
        val newState = updateStateIfAndSave({ state -> state.chatState.queuedMessages.any { it.id == id } }) { state ->
            taken = state.chatState.queuedMessages.first { it.id == id }
            state.copy(chatState = state.chatState.copy(queuedMessages = state.chatState.queuedMessages.filterNot { it.id == id }))
        }

        if (newState != null) {
            publishChatChange()
        }

        return taken
    }

    fun setQueuePaused(paused: Boolean, byInterrupt: Boolean = false) {
        // The interrupt flag can only be true while pausing. Example: setQueuePaused(false,
        // byInterrupt = true) stores paused=false and byInterrupt=false.
        val resolvedInterrupt = paused && byInterrupt

        // Both fields are compared, so turning a regular pause into an interrupt pause, or back,
        // still saves and publishes.
        val newState = updateStateIfAndSave({ state ->
            state.chatState.queuePaused != paused || state.chatState.queuePausedByInterrupt != resolvedInterrupt
        }) { state ->
            state.copy(
                chatState = state.chatState.copy(
                    queuePaused = paused,
                    queuePausedByInterrupt = resolvedInterrupt,
                ),
            )
        }

        if (newState != null) {
            publishChatChange()
        }
    }

    /**
     * A StoreState field outside the chat state. It changes memory only, with no save and no
     * event.
     */
    fun updateXTargetHeader(header: String?) {
        updateStateIf({ it.xTargetHeader != header }) { state ->
            state.copy(xTargetHeader = header)
        }
    }

    /**
     * Three outcomes. If an active call with this id exists, its tool is replaced. Otherwise the
     * call is attached to the subagent's last assistant message when that message has no tool.
     * Failing both, a new assistant message is appended.
     */
    fun upsertToolCall(toolCall: ToolCall, content: String? = null, subagentId: String? = null) {
        val newState = updateStateAndSave { state ->
            val messages = state.chatState.messages
            val index = messages.indexOfLast { it.holdsActiveToolCall(toolCall.id) }
            val isCurrent = state.chatState.id == CurrentChat.get(project)

            val newMessages: List<Message>
            val hasUnreadMessages: Boolean
            if (index < 0) {
                // attach the tool call to the last assistant message of this subagent if it has no tool yet
                val retryIndex = messages.indexOfLast { msg ->
                    msg is Message.AssistantMessage && msg.subagentId == subagentId
                }
                val replacedMessage = messages.getOrNull(retryIndex) as? Message.AssistantMessage
                // When content is supplied, the call attaches only if the existing message text is
                // empty, so existing text is never overwritten.
                if (replacedMessage != null && replacedMessage.tool == null && (content == null || replacedMessage.content.isEmpty())) {
                    newMessages = messages.replace(retryIndex, replacedMessage.copy(
                        content = content ?: replacedMessage.content,
                        tool = toolCall,
                    ))
                    hasUnreadMessages = true
                } else {
                    newMessages = messages + Message.AssistantMessage(
                        content = content.orEmpty(),
                        tool = toolCall,
                        subagentId = subagentId,
                    )
                    // Only a newly appended message leaves the unread flag dependent on whether
                    // this chat is the one shown.
                    hasUnreadMessages = !isCurrent
                }
            } else {
                // replace the active tool call with its new state
                val existingMessage = messages[index] as Message.AssistantMessage
                newMessages = messages.replace(index, existingMessage.copy(tool = toolCall))
                hasUnreadMessages = true
            }

            state.copy(
                chatState = state.chatState.copy(
                    messages = newMessages,
                    hasUnreadMessages = hasUnreadMessages,
                ),
            )
        }

        if (newState != null) {
            publishChatChange()
        }
    }

    fun <T : ToolCall> updateToolCall(toolCallId: String, update: (T) -> T) {
        // updateTool returns null when no active call has this id, so nothing is saved or
        // published. T must match the stored call's class, because the cast is unchecked.
        val newState = updateStateAndSave { state -> updateTool<T>(state, toolCallId, update) }

        if (newState != null) {
            publishChatState()
            publishChatChange()
        }
    }

    fun updateReaction(id: String, reaction: Reaction) {
        // Applies only when some assistant message with this id has a different reaction. Every
        // assistant message with that id is changed, and the unread flag is left alone.
        val newState = updateStateIf({ state ->
            state.chatState.messages.any { msg ->
                msg is Message.AssistantMessage && msg.id == id && msg.reaction != reaction
            }
        }) { state ->
            val newMessages = state.chatState.messages.map { m ->
                if ((m as? Message.AssistantMessage)?.id == id) {
                    (m as Message.AssistantMessage).copy(reaction = reaction)
                } else {
                    m
                }
            }

            state.copy(
                chatState = state.chatState.copy(
                    messages = newMessages,
                ),
            )
        }

        if (newState != null) {
            // Saved after the lock is released, using the snapshot returned by the update.
            historyService.saveState(newState.chatState)
            publishChatChange()
        }
    }

    /**
     * If the tool call with ID [toolCallId] is neither in a final status nor awaiting approval,
     * sets it to [ToolCallStatus.FAILED].
     */
    fun failToolCallIfUnfinished(toolCallId: String) {
        // The predicate uses findToolCall, while updateTool only matches calls not yet final. The
        // change stays in memory, with no save and no event.
        updateStateIf({ storeState ->
            storeState.chatState.findToolCall(toolCallId)?.status?.let { !isFinalOrAwaitingApprovalStatus(it) } ?: false
        }) { storeState ->
            updateTool<ToolCall>(storeState, toolCallId) { it.withStatus(ToolCallStatus.FAILED) }
        }
    }

    fun failUnfinishedToolCalls() {
        // SystemToolCalls are skipped. A call awaiting approval is failed only when it is a
        // QuestionToolCall. The state is saved but no event is sent.
        updateStateIfAndSave({ s -> s.chatState.messages.any { it.holdsUnfinishedToolCall() } }) { s ->
            val newMessages = s.chatState.messages.map { msg ->
                if (msg.holdsUnfinishedToolCall()) {
                    // The non-null assertion holds because holdsUnfinishedToolCall already
                    // required an assistant message with a tool.
                    val tool = (msg as Message.AssistantMessage).tool!!
                    msg.copy(tool = tool.withStatus(ToolCallStatus.FAILED))
                } else {
                    msg
                }
            }
            s.copy(
                chatState = s.chatState.copy(
                    messages = newMessages,
                ),
            )
        }
    }

    fun setRequestInProgress(isRequestInProgress: Boolean) {
        // Changes the in-memory flag only. It is not part of the saved chat state.
        val newState = updateStateIf({ it.isRequestInProgress != isRequestInProgress }) { state ->
            state.copy(isRequestInProgress = isRequestInProgress)
        }

        if (newState != null) {
            publishChatState()
        }
    }

    fun setCompacting(isCompacting: Boolean): Boolean {
        // Returns true only when the flag actually flipped, so asking to start compaction while it
        // is already running yields false.
        return updateStateIf({ it.isCompacting != isCompacting }) { state ->
            state.copy(isCompacting = isCompacting)
        } != null
    }

    /**
     * Reads the snapshot without changing it. Returns null when the id is not a user message.
     */
    fun prepareCheckpoint(messageId: String): CheckpointResult? {
        val messages = state.chatState.messages
        val idx = messages.userMessageIndexOf(messageId) ?: return null
        val userMessage = messages[idx] as Message.UserMessage

        val seenPaths = mutableSetOf<String>()
        // seenPaths.add returns false for a repeated path, so the first successful edit of each
        // file wins and its initialContent is the content before that edit. Example: edits to A,
        // B, A yield reverts for A (first edit) and B.
        val fileReverts = messages.messagesAfter(idx)
            .filterIsInstance<Message.AssistantMessage>()
            .mapNotNull { it.tool as? DiffToolCall }
            .filter { it.status == ToolCallStatus.SUCCESS && seenPaths.add(it.filePath) }
            .map { FileRevert(filePath = it.filePath, originalContent = it.initialContent) }

        return CheckpointResult(userMessage.rawText, fileReverts)
    }

    fun setRevertedFromMessageId(messageId: String?) {
        updateStateIfAndSave({ it.chatState.revertedFromMessageId != messageId }) { state ->
            state.copy(chatState = state.chatState.copy(revertedFromMessageId = messageId))
        }
    }

    fun reconstructRedoStates(messageId: String): List<FileRevert> {
        val messages = state.chatState.messages
        val idx = messages.userMessageIndexOf(messageId) ?: return emptyList()

        // Later results overwrite earlier ones, so each path keeps its final content. mutableMapOf
        // keeps the order in which paths first appeared. Example: A(v1), B, A(v2) yields A with
        // v2, then B.
        val lastContentByPath = mutableMapOf<String, String>()
        messages.messagesAfter(idx)
            .filterIsInstance<Message.FileEditResult>()
            .forEach { result -> lastContentByPath[result.path] = result.finalContent }

        // Here originalContent carries the content to restore on redo, which is the last final
        // content.
        return lastContentByPath.map { (path, content) -> FileRevert(filePath = path, originalContent = content) }
    }

    fun hasCodeChangesAfter(messageId: String): Boolean {
        val messages = state.chatState.messages
        val idx = messages.userMessageIndexOf(messageId) ?: return false
        // Only successful DiffToolCalls count as code changes.
        return messages.messagesAfter(idx).any {
            it is Message.AssistantMessage && it.tool is DiffToolCall && it.tool.status == ToolCallStatus.SUCCESS
        }
    }

    fun deleteMessagesFrom(messageId: String) {
        val newState = updateStateAndSave { state ->
            val messages = state.chatState.messages
            // An unknown id returns null from the block, so nothing is saved or published.
            val idx = messages.userMessageIndexOf(messageId) ?: return@updateStateAndSave null
            // take(idx) drops the user message itself and everything after it. Compactions with
            // messageIndex below idx survive.
            state.copy(
                chatState = state.chatState.copy(
                    messages = messages.take(idx),
                    compactions = state.chatState.compactions.pruneCompactionsAfter(idx),
                    hasUnreadMessages = true,
                    historyJson = null,
                ),
            )
        }

        if (newState != null) {
            publishChatChange()
        }
    }

    fun resetUnreadMessages() {
        // Clears the flag in memory only, then publishes if it was set.
        updateStateIf({ it.chatState.hasUnreadMessages }) { storeState ->
            val newState = storeState.chatState.copy(hasUnreadMessages = false)
            storeState.copy(chatState = newState)
        }?.let {
            publishChatChange()
        }
    }

    /**
     * Fetched from the message bus on each use. A syncPublisher delivers to subscribers on the
     * calling thread.
     */
    private val listener: ChatListener get() = project.messageBus.syncPublisher(ChatListener.TOPIC)

    private fun publishChatState() {
        // No event is sent once the project is disposed.
        if (project.isDisposed) return

        val newState = state.chatState.toChatListItemState(state.isRequestInProgress)
        listener.stateChanged(state.chatState.id, newState)
    }

    private fun publishChatChange() {
        if (project.isDisposed) return

        listener.changed(state.chatState.id, state.chatState.hasUnreadMessages)
    }

    fun recordCompaction(point: CompactionPoint) {
        // Appends without deduplication and clears historyJson so the serialized history is
        // rebuilt.
        updateStateAndSave { state ->
            state.copy(
                chatState = state.chatState.copy(
                    compactions = state.chatState.compactions + point,
                    historyJson = null,
                ),
            )
        }
    }

    fun updateLlmHistory(serializedMessages: String) {
        // Saves only when the serialized text differs from the stored text.
        updateStateIfAndSave({ storeState -> storeState.chatState.historyJson != serializedMessages }) { state ->
            state.copy(
                chatState = state.chatState.copy(
                    historyJson = serializedMessages,
                ),
            )
        }
    }

    fun updateTokenUsage(usage: TokenUsage): Boolean {
        // Returns true only when the usage changed and was saved.
        val newState = updateStateIfAndSave({ storeState -> storeState.chatState.lastTokenUsage != usage }) { state ->
            state.copy(
                chatState = state.chatState.copy(
                    lastTokenUsage = usage,
                ),
            )
        }

        return newState != null
    }

    fun clearCompactions() {
        // Does nothing when there are no compactions.
        updateStateIfAndSave({ storeState ->
            storeState.chatState.compactions.isNotEmpty()
        }) { state -> state.copy(chatState = state.chatState.copy(compactions = emptyList())) }
    }

    // ======================= Auto-Approve =======================

    override fun addAutoApprovedCommandPattern(pattern: String) {
        // Deduplicated by pattern. Saved outside the lock with no event. The same shape is used
        // for paths and MCP tools below.
        val newState = updateStateIf({ storeState ->
            storeState.chatState.autoApprovedCommands.none { it.pattern == pattern }
        }) { state ->
            state.copy(
                chatState = state.chatState.copy(
                    autoApprovedCommands = state.chatState.autoApprovedCommands + AutoApproveEntry.Execute(pattern),
                ),
            )
        }

        if (newState != null) {
            historyService.saveState(newState.chatState)
        }
    }

    override fun addAutoApprovedPathPattern(pattern: String) {
        val newState = updateStateIf({ storeState ->
            storeState.chatState.autoApprovedReads.none { it.pattern == pattern }
        }) { state ->
            state.copy(
                chatState = state.chatState.copy(
                    autoApprovedReads = state.chatState.autoApprovedReads + AutoApproveEntry.Read(pattern),
                ),
            )
        }

        if (newState != null) {
            historyService.saveState(newState.chatState)
        }
    }

    override fun addAutoApprovedMcpTool(server: String, tool: String) {
        // A duplicate here is the same server and tool pair.
        val newState = updateStateIf({ storeState ->
            storeState.chatState.autoApprovedMcpTools.none { it.server == server && it.tool == tool }
        }) { state ->
            state.copy(
                chatState = state.chatState.copy(
                    autoApprovedMcpTools = state.chatState.autoApprovedMcpTools + AutoApproveEntry.Mcp(server, tool),
                ),
            )
        }

        if (newState != null) {
            historyService.saveState(newState.chatState)
        }
    }

    override fun getAutoApprovedCommandPatterns(): List<String> {
        // Only command patterns are exposed through this getter.
        return state.chatState.autoApprovedCommands.map { it.pattern }
    }

    fun updateState(block: (StoreState) -> StoreState?): StoreState? {
        // Always runs the block but never saves or publishes.
        return updateStateIf({ true }, block)
    }

    private fun updateStateAndSave(block: (StoreState) -> StoreState?): StoreState? {
        return updateStateIfAndSave({ true }, block)
    }

    /**
     * Reentrant with the synchronized updateStateIf. The save runs while the lock is held, so
     * saves follow the same order as the updates.
     */
    @Synchronized
    private fun updateStateIfAndSave(predicate: (StoreState) -> Boolean, block: (StoreState) -> StoreState?): StoreState? {
        val s = updateStateIf(predicate, block)
        if (s != null) {
            historyService.saveState(s.chatState)
            return s
        }
        return null
    }

    /**
     * Core update: the block sees the snapshot under the lock. A null result leaves the state
     * unchanged and is returned as "no change". A non-null result is returned even when it equals
     * the old state.
     */
    @Synchronized
    fun updateStateIf(predicate: (StoreState) -> Boolean, block: (StoreState) -> StoreState?): StoreState? {
        val stateBefore = state
        if (predicate(stateBefore)) {
            val newState = block(stateBefore)
            if (newState != null) {
                state = newState
            }
            return newState
        } else {
            return null
        }
    }

    private fun <T : ToolCall> updateTool(state: StoreState, toolCallId: String, update: (T) -> T): StoreState? {
        val messages = state.chatState.messages
        // Searches from the end for a call that is not yet final. When none is found, for example
        // because it already finished, it logs a warning and returns null.
        val index = messages.indexOfLast { it.holdsActiveToolCall(toolCallId) }
        if (index < 0) {
            Logger.getInstance(AgentChatStore::class.java).warn("No active tool call '$toolCallId' to be updated")
            return null
        }

        val msg = messages[index] as Message.AssistantMessage
        val tool = msg.tool

        @Suppress("UNCHECKED_CAST")
        return state.copy(
            chatState = state.chatState.copy(
                messages = messages.replace(index, msg.copy(tool = update.invoke(tool as T))),
                hasUnreadMessages = true,
            ),
        )
    }

    /**
     * Keeps only points strictly before the truncation index.
     */
    private fun List<CompactionPoint>.pruneCompactionsAfter(truncationIndex: Int) = filter { it.messageIndex < truncationIndex }

    /**
     * First user message with the id, or null instead of -1.
     */
    private fun List<Message>.userMessageIndexOf(messageId: String): Int? = indexOfFirst { it is Message.UserMessage && it.id == messageId }.takeIf { it >= 0 }

    /**
     * A view of the list, not a copy. It is empty when idx is the last index.
     */
    private fun List<Message>.messagesAfter(idx: Int): List<Message> = this.subList(idx + 1, this.size)

    /**
     * Final calls are excluded, so an update for a finished call with the same id does not
     * overwrite it.
     */
    private fun Message.holdsActiveToolCall(toolCallId: String) = this is Message.AssistantMessage
            && this.tool != null
            && this.tool.id == toolCallId
            && !isFinalStatus(this.tool.status)

    private fun Message.holdsUnfinishedToolCall() = this is Message.AssistantMessage
            && this.tool != null
            && this.tool !is SystemToolCall
            && !isFinalStatus(this.tool.status)
            // a question tool call awaiting approval still counts as unfinished
            && (this.tool.status != ToolCallStatus.AWAITING_APPROVAL || this.tool is QuestionToolCall)

    /**
     * Returns a modified copy and leaves the receiver untouched. Callers pass indices they have
     * already found.
     */
    private fun List<Message>.replace(index: Int, message: Message): List<Message> {
        return toMutableList().apply {
            this[index] = message
        }
    }
}
