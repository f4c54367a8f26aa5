package com.syderix.sberai.widget.toolWindow.agent

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.ui.components.JBTextArea
import com.intellij.ui.components.panels.VerticalLayout
import com.intellij.util.ui.JBUI
import com.syderix.sberai.agent.Agent
import com.syderix.sberai.agent.AgentChatStore
import com.syderix.sberai.agent.AgentListener
import com.syderix.sberai.agent.AgentProvider
import com.syderix.sberai.agent.CheckpointService
import com.syderix.sberai.agent.ContextFileState
import com.syderix.sberai.agent.DiffToolCall
import com.syderix.sberai.agent.ExecuteCommandToolCall
import com.syderix.sberai.agent.McpToolCall
import com.syderix.sberai.agent.Message
import com.syderix.sberai.agent.QueuedMessage
import com.syderix.sberai.agent.ToolCall
import com.syderix.sberai.agent.ToolCallStatus
import com.syderix.sberai.service.settings.AppSettingsService
import com.syderix.sberai.service.settings.model.Feature
import com.syderix.sberai.skills.service.SkillsService
import com.syderix.sberai.util.PathUtils
import com.syderix.sberai.widget.TellaVanBundle
import com.syderix.sberai.widget.toolWindow.agent.component.ApprovalPanelComponent
import com.syderix.sberai.widget.toolWindow.chat.ChatContentPanel
import com.syderix.sberai.widget.toolWindow.chat.ChatInputParameters
import com.syderix.sberai.widget.toolWindow.chat.ChatPanelInfo
import com.syderix.sberai.widget.toolWindow.chat.model.ChatMode
import com.syderix.sberai.widget.toolWindow.chat.state.TokenUsage
import com.syderix.sberai.widget.toolWindow.chat.util.ChatUtils
import java.awt.Font
import java.util.UUID
import javax.swing.JPanel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * The agent chat: the chat state lives in an [AgentChatStore], the turns run on the [Agent] the registered
 * [AgentProvider] gives. Tool calls show as cards; a call awaiting approval shows the approval card (approve, reject,
 * or always allow a command / MCP tool for this chat). Messages sent while the agent runs wait in the queue; editing
 * an earlier message reverts the files the agent changed after it and resends it.
 */
class AgentPanel(
    private val project: Project,
    private val scrollToEnd: (force: Boolean) -> Unit,
    private val onUpdateView: () -> Unit = {},
    private val onUpdateInputPanelState: () -> Unit = {},
    private val onCleanChatInputPanel: () -> Unit = {},
    private val onWorkPlanModeToggled: (Boolean) -> Unit = {},
    private val onApprovalCardActiveChanged: (Boolean) -> Unit = {},
) : JPanel(VerticalLayout(JBUI.scale(8))), ChatContentPanel, Disposable {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val bottom = JPanel(VerticalLayout(0)).apply { isOpaque = false }
    private var mode = ChatMode.AGENT
    private var fontSize: Int? = null

    val store = AgentChatStore(project)
    val approvalPanel = ApprovalPanelComponent()
    private var agent: Agent? = null

    val isAwaitingApproval: Boolean get() = store.isAwaitingApproval

    init {
        border = JBUI.Borders.empty(8)
        bottom.add(approvalPanel)
    }

    private val listener = object : AgentListener {
        override fun onAssistantMessage(message: Message.AssistantMessage) {
            store.updateLastAssistantMessage(message, shouldSave = false, targetMessageId = message.id)
            refresh(force = false)
        }

        override fun onToolCall(toolCall: ToolCall) {
            store.upsertToolCall(toolCall)
            if (toolCall.status == ToolCallStatus.AWAITING_APPROVAL) ui { askApproval(toolCall) }
            refresh(force = false)
        }

        override fun onToolResult(result: Message.ToolMessage) = store.addMessage(result)
        override fun onTokenUsage(usedTokens: Long, contextLength: Long) {
            store.updateTokenUsage(TokenUsage(usedTokens, contextLength))
        }

        override fun onHistory(serialized: String) = store.updateLlmHistory(serialized)

        override fun onFinished(error: Throwable?) {
            store.failUnfinishedToolCalls()
            if (error != null) {
                LOG.warn("Agent turn failed", error)
                store.setError(error.message ?: error.toString(), retriable = true)
            }
            store.setRequestInProgress(false)
            ui {
                approvalPanel.dismiss()
                onApprovalCardActiveChanged(false)
                onUpdateInputPanelState()
            }
            refresh(force = false)
            if (error == null && !store.isQueuePaused()) store.dequeueFirst()?.let { next -> ui { sendQueued(next) } }
        }
    }

    private fun agent(): Agent = agent ?: AgentProvider.get(AppSettingsService.getInstance().configuration.agent, project, { store.state }, listener)
        .also { agent = it; Disposer.register(this, it) }

    override fun component(): JPanel = this
    override fun bottomPanel(): JPanel = bottom

    override fun sendMessage(input: ChatInputParameters): Job? {
        if (input.text.isBlank()) return null
        val files = input.contextFiles.mapNotNull { ContextFileState.fromContextFile(it, omitContent = false) }
        if (store.isBusy) {
            store.enqueue(QueuedMessage(input.messageId.toString(), input.text, files, System.currentTimeMillis()))
            onUpdateInputPanelState()
            return null
        }
        return run(Message.UserMessage(input.text, files, id = input.messageId.toString(), chatMode = mode, skill = skill(input.text)), input.withPlanMode)
    }

    /** A `/name args` message in the agent mode carries the user-invocable skill `name` (see [SkillsService.resolveSlashCommand]). */
    private fun skill(text: String) = if (mode == ChatMode.AGENT && Feature.SKILLS.isEnabled) SkillsService.getInstance(project).resolveSlashCommand(text.trim()) else null

    private fun run(message: Message.UserMessage, planMode: Boolean): Job {
        val chat = store.state.chatState
        if (chat.chatName == null) store.updateChatName(message.rawText.lineSequence().first().take(40))
        store.updateState { it.copy(chatState = it.chatState.copy(askMode = mode == ChatMode.ASK)) }
        if (planMode != chat.planMode) onWorkPlanModeToggled(planMode)
        store.setPlanMode(planMode)
        store.clearError()
        store.addMessage(message)
        store.setRequestInProgress(true)
        refresh(force = true)
        onUpdateInputPanelState()
        return agent().send(message)
    }

    private fun sendQueued(next: QueuedMessage) {
        run(Message.UserMessage(next.text, next.files, id = next.id, chatMode = mode, skill = skill(next.text)), store.state.chatState.planMode)
    }

    override fun supportsMessageQueue(): Boolean = true
    override fun enqueueMessage(input: ChatInputParameters) {
        store.enqueue(QueuedMessage(input.messageId.toString(), input.text, emptyList(), System.currentTimeMillis()))
    }

    override fun queuedMessageCount(): Int = store.getQueuedMessages().size

    override fun interrupt(messageId: UUID) {
        if (store.getQueuedMessages().isNotEmpty()) store.setQueuePaused(true, byInterrupt = true)
        agent?.stop()
    }

    /** The user's answer on the approval card for [toolCall]; [always] also adds an auto-approve rule for this chat. */
    fun decide(toolCall: ToolCall, approved: Boolean, always: Boolean = false) {
        if (approved && always) when (toolCall) {
            is ExecuteCommandToolCall -> store.addAutoApprovedCommandPattern(toolCall.command)
            is McpToolCall -> store.addAutoApprovedMcpTool(toolCall.serverName, toolCall.toolName)
            else -> Unit
        }
        onApprovalCardActiveChanged(false)
        agent?.approve(toolCall.id, approved)
    }

    private fun askApproval(toolCall: ToolCall) {
        val description = when (toolCall) {
            is DiffToolCall -> "${toolCall.toolDisplayName}: ${toolCall.filePath}"
            is ExecuteCommandToolCall -> "${toolCall.toolDisplayName}: ${toolCall.command}"
            is McpToolCall -> "${toolCall.serverName} ${toolCall.toolName} ${toolCall.arguments}"
            else -> toolCall.toolDisplayName
        }
        approvalPanel.show(description, canAlwaysAllow = toolCall is ExecuteCommandToolCall || toolCall is McpToolCall) { approved, always ->
            decide(toolCall, approved, always)
        }
        onApprovalCardActiveChanged(true)
    }

    /**
     * Edit and resend of the earlier user message [messageId]: the files the agent changed after it get their content
     * from before that turn back, the later messages are dropped and [newText] runs as a new turn.
     */
    fun editMessage(messageId: String, newText: String): Job? {
        agent?.stop()
        val checkpoint = store.prepareCheckpoint(messageId) ?: return null
        CheckpointService(project).revertFiles(checkpoint.fileReverts.map { it.copy(filePath = PathUtils.toAbsoluteSystemIndependentPath(project, it.filePath)) })
        store.deleteMessagesFrom(messageId)
        store.updateState { it.copy(chatState = it.chatState.copy(historyJson = null)) }
        store.setRequestInProgress(false)
        return run(Message.UserMessage(newText, id = UUID.randomUUID().toString(), chatMode = mode), store.state.chatState.planMode)
    }

    override fun clear() {
        agent?.stop()
        store.loadState(com.syderix.sberai.agent.AgentChatState())
        onCleanChatInputPanel()
        refresh(force = true)
    }

    override fun loadChat(chatId: UUID): Job = scope.launch {
        store.loadStateFromHistory(chatId)
        mode = if (store.state.chatState.askMode) ChatMode.ASK else ChatMode.AGENT
        refresh(force = true)
    }

    override fun updateChatName(name: String) = store.updateChatName(name, fromUser = true)
    override fun getChatName(): String = store.state.chatState.chatName ?: TellaVanBundle.message("giga.code.chat.message.new.chat")
    override fun updateFontSize(fontSize: Int) {
        this.fontSize = fontSize
        components.filterIsInstance<JBTextArea>().forEach { it.font = it.font.deriveFont(Font.PLAIN, fontSize.toFloat()) }
    }

    override fun isWelcomePanelVisible(): Boolean = store.state.chatState.messages.isEmpty() && store.isIdle
    override fun getUserInputs(): List<String> = store.state.chatState.messages.filterIsInstance<Message.UserMessage>().map { it.rawText }
    override fun getCurrentChatId(): UUID = store.state.chatState.id
    override fun exportChat() = ChatUtils.export(store.state.chatState)
    override fun isEmpty(): Boolean = store.state.chatState.isEmpty()
    override fun resetUnreadMessages() = store.resetUnreadMessages()
    override fun hasUnreadMessages(): Boolean = store.state.chatState.hasUnreadMessages
    override fun onModeSelected(mode: ChatMode) {
        this.mode = mode
    }

    override fun executeIfStagedCheckpoint(): Boolean = false
    override fun setUserPlanMode(planMode: Boolean) = store.setPlanMode(planMode)
    override fun isIdle(): Boolean = store.isIdle
    fun hasMessages(): Boolean = store.state.chatState.messages.isNotEmpty()
    fun isApprovalCardActive(): Boolean = approvalPanel.isVisible
    fun getTokenUsage(): TokenUsage = store.state.chatState.lastTokenUsage ?: TokenUsage(0, 0)
    fun getPanelInfo(): ChatPanelInfo =
        ChatPanelInfo(store.state.chatState.id, store.state.chatState.toChatListItemState(store.state.isRequestInProgress), hasUnreadMessages())

    /** The next turn reads the newly chosen model from the settings. */
    fun onAgentModelChanged() = renewController()

    /** Settings or sign-in changed: the next turn gets a fresh agent. */
    fun renewController() {
        if (store.isBusy) return
        agent?.let { Disposer.dispose(it) }
        agent = null
        onUpdateView()
    }

    /** Runs the last user message again when it got no answer (it failed while signed out). */
    fun retryAfterReauth() {
        val last = store.state.chatState.messages.lastOrNull() as? Message.UserMessage ?: return
        if (store.isBusy) return
        store.removeLastMessage { it.chatState.messages.isNotEmpty() }
        run(last, store.state.chatState.planMode)
    }

    /** Starts a fresh model history for the chat; the next turn rebuilds it from the chat's text. */
    fun compactNow() {
        if (store.isBusy || store.state.chatState.messages.isEmpty()) return
        store.recordCompaction(com.syderix.sberai.agent.CompactionPoint(store.state.chatState.messages.size, "", System.currentTimeMillis()))
        onUpdateInputPanelState()
    }

    override fun dispose() {
        scope.cancel()
    }

    private fun ui(block: () -> Unit) = ApplicationManager.getApplication().invokeLater(block)

    private fun refresh(force: Boolean) = ui {
        render()
        onUpdateView()
        scrollToEnd(force)
    }

    /** One text block per user or assistant message, one line per tool call card. */
    private fun render() {
        removeAll()
        store.state.chatState.messages.forEach {
            when (it) {
                is Message.AbstractUserMessage -> addMessageArea(it.rawText, assistant = false)
                is Message.AssistantMessage -> {
                    if (it.content.isNotBlank()) addMessageArea(it.content, assistant = true)
                    it.tool?.let { tool -> addMessageArea("${tool.toolDisplayName} — ${tool.status.name.lowercase()}", assistant = true) }
                }
                else -> Unit
            }
        }
        store.state.chatState.error?.let { addMessageArea(it.message, assistant = true) }
        revalidate()
        repaint()
    }

    private fun addMessageArea(text: String, assistant: Boolean): JBTextArea = JBTextArea(text).apply {
        isEditable = false
        lineWrap = true
        wrapStyleWord = true
        border = JBUI.Borders.empty(6)
        if (assistant) background = ChatUtils.ASSISTANT_BACKGROUND_COLOR
        fontSize?.let { font = font.deriveFont(Font.PLAIN, it.toFloat()) }
    }.also { add(it) }

    companion object {
        private val LOG = Logger.getInstance(AgentPanel::class.java)
    }
}
