package com.syderix.sberai.widget.toolWindow.agent

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.invokeLater
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.ui.components.JBTextArea
import com.intellij.ui.components.panels.VerticalLayout
import com.intellij.util.ui.JBUI
import com.syderix.sberai.agent.AgentChatState
import com.syderix.sberai.agent.ContextFileState
import com.syderix.sberai.agent.Message
import com.syderix.sberai.agent.koog.GENERAL_PURPOSE_AGENT
import com.syderix.sberai.agent.services.AgentHistoryService
import com.syderix.sberai.agent.task.AgentTaskOutput
import com.syderix.sberai.agent.task.AgentTaskRequest
import com.syderix.sberai.agent.task.AgentTaskService
import com.syderix.sberai.widget.TellaVanBundle
import com.syderix.sberai.widget.toolWindow.agent.component.ApprovalPanelComponent
import com.syderix.sberai.widget.toolWindow.chat.ChatContentPanel
import com.syderix.sberai.widget.toolWindow.chat.ChatInputParameters
import com.syderix.sberai.widget.toolWindow.chat.ChatPanelInfo
import com.syderix.sberai.widget.toolWindow.chat.list.ChatListItemState
import com.syderix.sberai.widget.toolWindow.chat.model.ChatMode
import com.syderix.sberai.widget.toolWindow.chat.state.TokenUsage
import com.syderix.sberai.widget.toolWindow.chat.util.ChatUtils
import java.awt.Font
import java.util.UUID
import javax.swing.JComponent
import javax.swing.JPanel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * The agent chat: shows the conversation and runs each message as an agent task on the project
 * (ASK mode explores only, plan mode plans), with the earlier turns as context. The chat is saved
 * through [AgentHistoryService] after every turn.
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
    private var running: Job? = null
    private var runningMessageId: UUID? = null

    @Volatile
    private var state = AgentChatState()

    val approvalPanel = ApprovalPanelComponent()

    val isAwaitingApproval: Boolean get() = state.isAwaitingApproval()

    init {
        border = JBUI.Borders.empty(8)
        bottom.add(approvalPanel)
    }

    override fun component(): JPanel = this
    override fun bottomPanel(): JPanel = bottom

    override fun sendMessage(input: ChatInputParameters): Job? {
        if (!isIdle()) return null
        val files = input.contextFiles.mapNotNull { ContextFileState.fromContextFile(it, omitContent = false) }
        val userMessage = Message.UserMessage(input.text, files, id = input.messageId.toString(), chatMode = mode)
        val history = state.messages
        updateState(state.copy(
            messages = history + userMessage,
            chatName = state.chatName ?: input.text.lineSequence().first().take(40),
            askMode = mode == ChatMode.ASK,
            planMode = input.withPlanMode,
        ))
        if (input.withPlanMode != state.planMode) onWorkPlanModeToggled(input.withPlanMode)
        val answerArea = addMessageArea("", assistant = true)
        runningMessageId = input.messageId
        publishState(ChatListItemState.THINKING)
        val job = scope.launch {
            val answer = runCatching {
                AgentTaskService.getInstance(project).run(
                    AgentTaskRequest(id = state.id.toString(), prompt = prompt(history, userMessage), subagent = subagent(input.withPlanMode)),
                    object : AgentTaskOutput {
                        override suspend fun onText(text: String, delta: String) {
                            invokeLater { answerArea.text = text; scrollToEnd(false) }
                        }
                    },
                )
            }
            invokeLater {
                answer.onSuccess { text ->
                    answerArea.text = text
                    updateState(state.copy(messages = state.messages + Message.AssistantMessage(content = text), error = null))
                    publishState(ChatListItemState.READY)
                }.onFailure { e ->
                    LOG.warn("Agent task failed", e)
                    answerArea.text = e.message ?: e.toString()
                    publishState(ChatListItemState.ERROR)
                }
                running = null
                runningMessageId = null
                onUpdateInputPanelState()
                onUpdateView()
            }
        }
        running = job
        onUpdateView()
        scrollToEnd(true)
        return job
    }

    override fun interrupt(messageId: UUID) {
        if (messageId == runningMessageId) running?.cancel()
    }

    override fun clear() {
        running?.cancel()
        state = AgentChatState()
        removeAll()
        onCleanChatInputPanel()
        onUpdateView()
    }

    override fun loadChat(chatId: UUID): Job = scope.launch {
        val loaded = project.service<AgentHistoryService>().loadState(chatId) ?: return@launch
        invokeLater {
            state = loaded
            mode = if (loaded.askMode) ChatMode.ASK else ChatMode.AGENT
            render()
        }
    }

    override fun updateChatName(name: String) = updateState(state.copy(chatName = name, hasChatNameEditedByUser = true))
    override fun getChatName(): String = state.chatName ?: TellaVanBundle.message("giga.code.chat.message.new.chat")
    override fun updateFontSize(fontSize: Int) {
        this.fontSize = fontSize
        components.filterIsInstance<JBTextArea>().forEach { it.font = it.font.deriveFont(Font.PLAIN, fontSize.toFloat()) }
    }

    override fun isWelcomePanelVisible(): Boolean = state.messages.isEmpty() && running == null
    override fun getUserInputs(): List<String> = state.messages.filterIsInstance<Message.UserMessage>().map { it.rawText }
    override fun getCurrentChatId(): UUID = state.id
    override fun exportChat() = ChatUtils.export(state)
    override fun isEmpty(): Boolean = state.isEmpty()
    override fun resetUnreadMessages() {
        if (state.hasUnreadMessages) updateState(state.copy(hasUnreadMessages = false))
    }

    override fun hasUnreadMessages(): Boolean = state.hasUnreadMessages
    override fun onModeSelected(mode: ChatMode) {
        this.mode = mode
    }

    override fun executeIfStagedCheckpoint(): Boolean = false
    override fun setUserPlanMode(planMode: Boolean) {
        if (state.planMode != planMode) updateState(state.copy(planMode = planMode))
    }

    override fun isIdle(): Boolean = running == null
    fun hasMessages(): Boolean = state.messages.isNotEmpty()
    fun isApprovalCardActive(): Boolean = approvalPanel.isVisible
    fun getTokenUsage(): TokenUsage = state.lastTokenUsage ?: TokenUsage(0, 0)
    fun getPanelInfo(): ChatPanelInfo = ChatPanelInfo(state.id, listState(), state.hasUnreadMessages)

    /** The next task reads the newly chosen model from the settings. */
    fun onAgentModelChanged() = onUpdateInputPanelState()

    /** Settings or sign-in changed: the next task picks them up, so only the view is refreshed. */
    fun renewController() = onUpdateView()

    /** Runs the last user message again when it got no answer (it failed while signed out). */
    fun retryAfterReauth() {
        val last = state.messages.lastOrNull() as? Message.UserMessage ?: return
        updateState(state.copy(messages = state.messages.dropLast(1)))
        render()
        sendMessage(ChatInputParameters(UUID.randomUUID(), last.rawText, withPlanMode = state.planMode))
    }

    /** Replaces the conversation with a summary made by the agent, keeping the chat's context small. */
    fun compactNow() {
        if (!isIdle() || state.messages.isEmpty()) return
        val history = state.messages
        running = scope.launch {
            val summary = runCatching {
                AgentTaskService.getInstance(project).run(
                    AgentTaskRequest(id = state.id.toString(), prompt = transcript(history), systemPrompt = COMPACT_PROMPT)
                )
            }
            invokeLater {
                summary.onSuccess {
                    updateState(state.copy(messages = listOf(Message.AssistantMessage(content = it))))
                    render()
                }.onFailure { LOG.warn("Compaction failed", it) }
                running = null
                onUpdateInputPanelState()
            }
        }
        onUpdateInputPanelState()
    }

    override fun dispose() {
        scope.cancel()
    }

    private fun listState(): ChatListItemState = when {
        running != null -> ChatListItemState.THINKING
        state.error != null -> ChatListItemState.ERROR
        else -> ChatListItemState.READY
    }

    private fun subagent(planMode: Boolean): String = when {
        planMode -> "plan"
        mode == ChatMode.ASK -> "explore"
        else -> GENERAL_PURPOSE_AGENT
    }

    private fun prompt(history: List<Message>, message: Message.UserMessage): String =
        if (history.isEmpty()) message.text else transcript(history) + "\n\nNow: " + message.text

    private fun transcript(messages: List<Message>): String = messages.mapNotNull {
        when (it) {
            is Message.AbstractUserMessage -> "User: " + it.text
            is Message.AssistantMessage -> it.content.takeIf { text -> text.isNotBlank() }?.let { text -> "Assistant: $text" }
            else -> null
        }
    }.joinToString("\n\n")

    private fun render() {
        removeAll()
        state.messages.forEach {
            when (it) {
                is Message.AbstractUserMessage -> addMessageArea(it.rawText, assistant = false)
                is Message.AssistantMessage -> if (it.content.isNotBlank()) addMessageArea(it.content, assistant = true)
                else -> Unit
            }
        }
        onUpdateView()
        scrollToEnd(true)
    }

    private fun addMessageArea(text: String, assistant: Boolean): JBTextArea = JBTextArea(text).apply {
        isEditable = false
        lineWrap = true
        wrapStyleWord = true
        border = JBUI.Borders.empty(6)
        if (assistant) background = ChatUtils.ASSISTANT_BACKGROUND_COLOR
        fontSize?.let { font = font.deriveFont(Font.PLAIN, it.toFloat()) }
    }.also {
        add(it)
        revalidate()
        repaint()
    }

    private fun updateState(newState: AgentChatState) {
        newState.touch()
        state = newState
        val toSave = newState
        scope.launch { project.service<AgentHistoryService>().saveState(toSave) }
    }

    private fun publishState(listState: ChatListItemState) {
        if (project.isDisposed) return
        project.messageBus.syncPublisher(com.syderix.sberai.widget.toolWindow.chat.list.ChatListener.TOPIC)
            .stateChanged(state.id, listState)
    }

    companion object {
        private val LOG = Logger.getInstance(AgentPanel::class.java)
        private const val COMPACT_PROMPT = "Summarize the conversation below so that it can be continued from the summary alone: " +
            "keep the user's goals, decisions, file names and open questions. Answer with the summary only."
    }
}
