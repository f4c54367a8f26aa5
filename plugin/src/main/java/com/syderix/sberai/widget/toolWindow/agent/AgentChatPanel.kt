/*
 * Drives an agent chat: sendMessage and the queue feed run, which records the user message in the
 * store, marks the request in progress and hands the message to the agent that agent() creates on
 * first use. The agent reports back through the AgentListener object, whose callbacks update the
 * store and then call refresh, which hops to the UI thread and rebuilds the message components
 * from the store's state through render. A turn's end, in onFinished, picks what runs next: a
 * pending edit first, then a message sent with "send now", then the head of the queue. Approval
 * and question cards come up from askApproval and askQuestions, and decide or the question
 * callback passes the user's answer back to the agent by tool call id.
 */
package com.syderix.sberai.widget.toolWindow.agent

import com.intellij.notification.NotificationType
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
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
import com.syderix.sberai.agent.EnterPlanModeToolCall
import com.syderix.sberai.agent.ExitPlanModeToolCall
import com.syderix.sberai.client.chat.model.Reaction
import com.syderix.sberai.client.chat.ChatServiceUtils
import com.syderix.sberai.agent.ExecuteCommandToolCall
import com.syderix.sberai.agent.McpToolCall
import com.syderix.sberai.agent.Message
import com.syderix.sberai.agent.QuestionResult
import com.syderix.sberai.agent.QuestionToolCall
import com.syderix.sberai.agent.QueuedMessage
import com.syderix.sberai.agent.ToolCall
import com.syderix.sberai.agent.ToolCallStatus
import com.syderix.sberai.metrics.commitcontrib.AiChangeEventRecorder
import com.syderix.sberai.metrics.gitai.GitAiCheckpointService
import com.syderix.sberai.agent.TodoWriteToolCall
import com.syderix.sberai.agent.services.SoundLauncherService
import com.syderix.sberai.agent.settings.AgentSettings
import com.syderix.sberai.service.notification.NotificationsUtils
import com.syderix.sberai.service.settings.AppSettingsService
import com.syderix.sberai.service.settings.model.Feature
import com.syderix.sberai.skills.service.SkillsService
import com.syderix.sberai.util.PathUtils
import com.syderix.sberai.widget.TellaVanBundle
import com.syderix.sberai.widget.toolWindow.agent.component.ApprovalPanelComponent
import com.syderix.sberai.widget.toolWindow.agent.component.MessageQueuePanel
import com.syderix.sberai.widget.toolWindow.agent.component.diff.DiffToolCallController
import com.syderix.sberai.widget.toolWindow.agent.component.message.AssistantMessageComponent
import com.syderix.sberai.widget.toolWindow.agent.component.message.AssistantMessageGroupComponent
import com.syderix.sberai.widget.toolWindow.agent.component.message.UserMessageComponent
import com.syderix.sberai.widget.toolWindow.agent.component.message.isVisible
import com.syderix.sberai.widget.toolWindow.agent.component.tool.TodoInputPanel
import com.syderix.sberai.widget.toolWindow.chat.HasFont
import com.syderix.sberai.widget.toolWindow.chat.ChatContentPanel
import com.syderix.sberai.widget.toolWindow.chat.ChatInputParameters
import com.syderix.sberai.widget.toolWindow.chat.ChatPanelInfo
import com.syderix.sberai.widget.toolWindow.chat.model.ChatMode
import com.syderix.sberai.widget.toolWindow.chat.state.TokenUsage
import com.syderix.sberai.widget.toolWindow.chat.util.ChatUtils
import java.awt.Font
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.swing.JComponent
import javax.swing.JPanel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * The agent chat: the chat state lives in an [AgentChatStore], the turns run on the [Agent] the registered
 * [AgentProvider] gives. Messages show as user and assistant message components, tool calls as their tool cards (a file
 * edit as a diff card, whose diff also opens for review while it awaits approval); a call awaiting approval shows the
 * approval card (approve, reject, or always allow a command / MCP tool for this chat). Messages sent while the agent
 * runs wait in the queue; editing an earlier message reverts the files the agent changed after it and resends it.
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
    // IO-bound coroutines for loading chats and compaction; SupervisorJob keeps one failing launch
    // from cancelling the others, and dispose cancels the whole scope.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val bottom = JPanel(VerticalLayout(0)).apply { isOpaque = false }
    private val messagesPanel = JPanel(VerticalLayout(JBUI.scale(8))).apply { isOpaque = false }
    private val errorArea = JBTextArea().apply {
        isEditable = false
        lineWrap = true
        wrapStyleWord = true
        border = JBUI.Borders.empty(6)
        background = ChatUtils.ASSISTANT_BACKGROUND_COLOR
        isVisible = false
    }
    private val diffController = DiffToolCallController(project)
    // Prepared diff calls by tool call id, so a file's before and after text is worked out once,
    // when the call first arrives, and reused for its later statuses; concurrent maps because
    // listener callbacks come from off the UI thread (they hop to it through ui).
    private val diffs = ConcurrentHashMap<String, DiffToolCall>()
    // Ids of edits already recorded, so an edit reported SUCCESS more than once is counted only
    // once.
    private val recordedEdits = ConcurrentHashMap.newKeySet<String>()
    // A queued message the user chose to send now while a turn was running; onFinished sends it
    // ahead of the queue, even after an error or with the queue paused.
    @Volatile private var sendNext: QueuedMessage? = null
    // An edit (message id, new text) waiting for the running turn to stop; onFinished starts it
    // before anything else.
    @Volatile private var editNext: Pair<String, String>? = null
    private val todoPanel = TodoInputPanel().apply { isVisible = false }
    // "Send now" on a busy chat stops the agent and leaves the message in sendNext for onFinished;
    // on an idle chat it runs at once. Resume sends the queue's head only when no turn is running,
    // otherwise onFinished picks it up.
    private val queuePanel = MessageQueuePanel(
        onSendNow = { id -> store.takeQueued(id)?.let { if (store.isBusy) { sendNext = it; agent?.stop() } else sendQueued(it) }; refresh(force = false) },
        onDelete = { id -> store.removeQueued(id); refresh(force = false) },
        onResume = { store.setQueuePaused(false); if (!store.isBusy) store.dequeueFirst()?.let(::sendQueued); refresh(force = false) },
    )
    private val toolbar = object : AssistantMessageGroupComponent.ToolbarController {
        // oldValue is not used: each id simply takes newValue.
        override fun onToggle(ids: Collection<String>, oldValue: Reaction, newValue: Reaction) = ids.forEach { store.updateReaction(it, newValue) }
        override fun forkChat(lastMessageId: String) {
            // When fork gives no state nothing changes; otherwise the forked chat replaces the
            // current one in the store.
            store.state.chatState.fork(lastMessageId)?.let { store.loadState(it); refresh(force = true) }
        }
    }
    private var mode = ChatMode.AGENT
    private var fontSize: Int? = null

    val store = AgentChatStore(project)
    val approvalPanel = ApprovalPanelComponent()
    // Created lazily by agent() and dropped by renewController, so the next turn builds a fresh
    // one.
    private var agent: Agent? = null

    val isAwaitingApproval: Boolean get() = store.isAwaitingApproval

    init {
        border = JBUI.Borders.empty(8)
        add(messagesPanel)
        add(errorArea)
        bottom.add(todoPanel)
        bottom.add(queuePanel)
        bottom.add(approvalPanel)
    }

    private val listener = object : AgentListener {
        override fun onAssistantMessage(message: Message.AssistantMessage) {
            // The message replaces the one with the same id, so the streamed updates of one reply
            // keep editing a single message.
            store.updateLastAssistantMessage(message, shouldSave = false, targetMessageId = message.id)
            refresh(force = false)
        }

        override fun onToolCall(call: ToolCall, subagentId: String?) {
            // A file edit gets its diff attached before the store sees it, so its card shows the
            // before and after text.
            val toolCall = withDiff(call)
            store.upsertToolCall(toolCall, subagentId = subagentId)
            // Approval cards are built on the UI thread, after the call is already in the store.
            if (toolCall.status == ToolCallStatus.AWAITING_APPROVAL) ui { askApproval(toolCall) }
            // the agent entered or (with the user's approval) left plan mode: the chat and the input's toggle follow
            if (toolCall.status == ToolCallStatus.SUCCESS && (toolCall is EnterPlanModeToolCall || toolCall is ExitPlanModeToolCall)) {
                // The plan mode follows only a successful enter or exit call; a failed or rejected
                // exit leaves it as it is.
                store.setPlanMode(toolCall is EnterPlanModeToolCall)
                ui { onWorkPlanModeToggled(toolCall is EnterPlanModeToolCall) }
            }
            // recordedEdits.add returns false for an id already seen, which skips recording a
            // second time.
            if (toolCall is DiffToolCall && toolCall.status == ToolCallStatus.SUCCESS && recordedEdits.add(toolCall.id)) recordEdit(toolCall)
            refresh(force = false)
        }

        override fun onToolResult(result: Message.ToolMessage) = store.addMessage(result)
        override fun onTokenUsage(usedTokens: Long, contextLength: Long) {
            store.updateTokenUsage(TokenUsage(usedTokens, contextLength))
        }

        override fun onHistory(serialized: String) = store.updateLlmHistory(serialized)

        override fun onFinished(error: Throwable?, stopped: Boolean) {
            // Tool calls still running when the turn ends are marked failed before the request is
            // cleared, so no card is left spinning.
            store.failUnfinishedToolCalls()
            if (error != null) {
                LOG.warn("Agent turn failed", error)
                // Marked retriable so that the error can be offered for a retry.
                store.setError(error.message ?: error.toString(), retriable = true)
            }
            store.setRequestInProgress(false)
            // a turn the user stopped neither finished nor failed
            when {
                stopped -> Unit
                error == null -> signal(SoundLauncherService.NotificationSound.FINISHED, "giga.code.agent.notifications.sound.finished.path.text", getChatName())
                else -> signal(SoundLauncherService.NotificationSound.ERROR, "giga.code.agent.notifications.sound.error.path.text", error.message ?: error.toString())
            }
            ui {
                // Any open approval card belongs to the finished turn, so it is dismissed.
                approvalPanel.dismiss()
                onApprovalCardActiveChanged(false)
                onUpdateInputPanelState()
            }
            refresh(force = false)
            // return ends onFinished here, so with a pending edit no queued message is sent; a
            // pending sendNext stays set and goes out when the edited turn finishes.
            editNext?.also { editNext = null }?.let { (id, text) -> ui { editMessage(id, text) }; return }
            // After a failed turn or with the queue paused nothing is taken from the queue; only
            // an explicit "send now" still goes out.
            val next = sendNext?.also { sendNext = null } ?: if (error == null && !store.isQueuePaused()) store.dequeueFirst() else null
            next?.let { ui { sendQueued(it) } }
        }
    }

    // The provider may throw, for instance without a configuration; callers wrap this call in
    // runCatching. Registering with Disposer ties the agent's lifetime to this panel, and the
    // lambda lets the agent read the store's current state on each call.
    private fun agent(): Agent = agent ?: AgentProvider.get(AppSettingsService.getInstance().configuration.agent, project, { store.state }, listener)
        .also { agent = it; Disposer.register(this, it) }

    override fun component(): JPanel = this
    override fun bottomPanel(): JPanel = bottom

    /** A code snippet (ChatIntegration.chatCall) goes before the text, as ChatServiceUtils places it in chat requests. */
    private fun messageText(input: ChatInputParameters): String = input.codeSnippet?.let { snippet ->
        val code = with(ChatServiceUtils) { snippet.copy(language = snippet.language ?: input.programmingLanguage?.modelValue).toContent() }
        // Blank parts are dropped before joining: code C and text "fix this" give "C\n\nfix this",
        // code C with blank text gives just C.
        listOf(code, input.text).filter { it.isNotBlank() }.joinToString("\n\n")
    } ?: input.text

    private fun messageFiles(input: ChatInputParameters) = input.contextFiles.mapNotNull { ContextFileState.fromContextFile(it, omitContent = false) }

    override fun sendMessage(input: ChatInputParameters): Job? {
        val text = messageText(input)
        // A message with neither text nor code is ignored and starts no turn.
        if (text.isBlank()) return null
        val files = messageFiles(input)
        // While a turn runs or the chat is otherwise busy, the message waits in the queue instead
        // of starting a turn.
        if (store.isBusy) {
            store.enqueue(QueuedMessage(input.messageId.toString(), text, files, System.currentTimeMillis()))
            onUpdateInputPanelState()
            refresh(force = false)
            return null
        }
        return run(Message.UserMessage(text, files, id = input.messageId.toString(), chatMode = mode, skill = skill(text)), input.withPlanMode)
    }

    /** A `/name args` message in the agent mode carries the user-invocable skill `name` (see [SkillsService.resolveSlashCommand]). */
    private fun skill(text: String) = if (mode == ChatMode.AGENT && Feature.SKILLS.isEnabled) SkillsService.getInstance(project).resolveSlashCommand(text.trim()) else null

    private fun run(message: Message.UserMessage, planMode: Boolean): Job? {
        val chat = store.state.chatState
        // Only a chat without a name gets one: the first line of the message, cut to 40
        // characters, so "Fix parser\nand tests" names it "Fix parser".
        if (chat.chatName == null) store.updateChatName(message.rawText.lineSequence().first().take(40))
        store.updateState { it.copy(chatState = it.chatState.copy(askMode = mode == ChatMode.ASK)) }
        // The input's toggle is told only when the plan mode actually changes.
        if (planMode != chat.planMode) onWorkPlanModeToggled(planMode)
        store.setPlanMode(planMode)
        store.clearError()
        store.addMessage(message)
        store.setRequestInProgress(true)
        refresh(force = true)
        onUpdateInputPanelState()
        // Without an agent for the configuration (e.g. before it arrives) the turn fails as others do.
        val agent = runCatching { agent() }.getOrElse { listener.onFinished(IllegalStateException(ChatUtils.mapToUserMessage(it), it)); return null }
        return agent.send(message)
    }

    private fun sendQueued(next: QueuedMessage) {
        // A queued message runs in the chat mode and plan mode in force when it is sent, not when
        // it was queued.
        run(Message.UserMessage(next.text, next.files, id = next.id, chatMode = mode, skill = skill(next.text)), store.state.chatState.planMode)
    }

    override fun supportsMessageQueue(): Boolean = true
    override fun enqueueMessage(input: ChatInputParameters) {
        store.enqueue(QueuedMessage(input.messageId.toString(), messageText(input), messageFiles(input), System.currentTimeMillis()))
        refresh(force = false)
    }

    override fun queuedMessageCount(): Int = store.getQueuedMessages().size

    override fun interrupt(messageId: UUID) {
        // Pausing the queue keeps onFinished from sending the next queued message after the stop;
        // an empty queue is left unpaused.
        if (store.getQueuedMessages().isNotEmpty()) store.setQueuePaused(true, byInterrupt = true)
        agent?.stop()
    }

    /** The user's answer on the approval card for [toolCall]; [always] also adds an auto-approve rule for this chat. */
    fun decide(toolCall: ToolCall, approved: Boolean, always: Boolean = false) {
        // "Always allow" adds a rule only for an approved command or MCP call; for any other call
        // it changes nothing.
        if (approved && always) when (toolCall) {
            is ExecuteCommandToolCall -> store.addAutoApprovedCommandPattern(toolCall.command)
            is McpToolCall -> store.addAutoApprovedMcpTool(toolCall.serverName, toolCall.toolName)
            else -> Unit
        }
        onApprovalCardActiveChanged(false)
        agent?.approve(toolCall.id, approved)
        // the agent's edit tool writes the accepted change; the diff opened for review closes either way
        if (toolCall is DiffToolCall) store.state.diffInfo?.let {
            // An approved edit closes the review diff and leaves the write to the agent's edit
            // tool; a rejected one rejects the changes shown in that diff.
            if (approved) diffController.closeDiff(it) else diffController.rejectCurrentChanges(it)
            store.updateState { state -> state.copy(diffInfo = null) }
        }
    }

    /**
     * A file edit as its card and diff show it: the file's text before and after the edit, worked out by the
     * [DiffToolCallController] when the call first comes (before the edit runs) and kept for its later statuses.
     */
    private fun withDiff(call: ToolCall): ToolCall {
        // Failed edits and other calls pass through unchanged.
        if (call !is DiffToolCall || call.status == ToolCallStatus.FAILED) return call
        // When the diff cannot be prepared, the failure is logged and the call is shown as it
        // came, without a diff; the next status of the same call tries again because nothing was
        // cached.
        val prepared = diffs[call.id] ?: runCatching { diffController.handleToolCall(call, store, openDiffView = false) as DiffToolCall }
            .onFailure { LOG.info("No diff for ${call.filePath}: ${it.message}") }.getOrNull()?.also { diffs[call.id] = it } ?: return call
        // The cached copy takes the status of the latest report, so the card follows the call from
        // approval to success.
        return prepared.withStatus(call.status)
    }

    /** A completed agent edit counts toward the commit AI-share analytics and reaches git-ai as a checkpoint. */
    private fun recordEdit(call: DiffToolCall) {
        AiChangeEventRecorder.recordAgentChange(project, call)
        project.service<GitAiCheckpointService>().recordAgentEdit(
            PathUtils.toAbsoluteSystemIndependentPath(project, call.filePath), call.initialContent, call.finalContent,
            call.model, store.state.chatState.id.toString(),
        )
    }

    private fun askApproval(toolCall: ToolCall) {
        // Questions take their own path and answer through agent.answer, never approve.
        if (toolCall is QuestionToolCall) return askQuestions(toolCall)
        val description = when (toolCall) {
            is DiffToolCall -> "${toolCall.toolDisplayName}: ${toolCall.filePath}"
            is ExecuteCommandToolCall -> "${toolCall.toolDisplayName}: ${toolCall.command}"
            is McpToolCall -> "${toolCall.serverName} ${toolCall.toolName} ${toolCall.arguments}"
            is ExitPlanModeToolCall -> listOfNotNull(toolCall.toolDisplayName, agent?.planFile?.let { File(it) }?.takeIf { it.isFile }?.readText()).joinToString("\n\n")
            else -> toolCall.toolDisplayName
        }
        // Opens the diff for review next to the card; a failure here leaves the card without a
        // diff but still shows it.
        if (toolCall is DiffToolCall) runCatching { diffController.handleToolCall(toolCall, store, openDiffView = true) }
        approvalPanel.show(description, canAlwaysAllow = toolCall is ExecuteCommandToolCall || toolCall is McpToolCall) { approved, always ->
            decide(toolCall, approved, always)
        }
        onApprovalCardActiveChanged(true)
        // Only the description's first line goes into the notification.
        signal(SoundLauncherService.NotificationSound.REQUESTED, "giga.code.agent.notifications.sound.requested.path.text", description.lineSequence().first())
    }

    /** The sound and the notification of an agent event, as the agent settings ask; [label] names the event (its sound's label). */
    private fun signal(sound: SoundLauncherService.NotificationSound, label: String, detail: String) {
        val settings = AgentSettings.getInstance(project)
        // A sound that fails to play is logged and does not stop the notification below.
        if (settings.isUseSoundNotifications) runCatching { SoundLauncherService.getInstance(project).playSound(sound) }.onFailure { LOG.warn("No sound played", it) }
        if (!settings.isShowAgentNotifications) return
        val error = sound == SoundLauncherService.NotificationSound.ERROR
        NotificationsUtils.show(
            project, TellaVanBundle.message(if (error) "giga.code.notification.error.title" else "giga.code.notification.info.title"),
            "${TellaVanBundle.message(label)} $detail", if (error) NotificationType.ERROR else NotificationType.INFORMATION,
        )
    }

    /** Asks the questions of [call] one after another on the approval card; dismissing one dismisses them all. */
    private fun askQuestions(call: QuestionToolCall, answers: List<List<String>> = emptyList()) {
        // answers.size is the index of the next question: with three questions and two answers the
        // third is asked, and with three answers the agent gets them all at once.
        val question = call.questions.getOrNull(answers.size)
        if (question == null) {
            onApprovalCardActiveChanged(false)
            agent?.answer(call.id, QuestionResult(answers))
            return
        }
        approvalPanel.ask(listOfNotNull(question.header, question.question).joinToString(": "), question.options.map { it.label }, question.multiple) { chosen ->
            if (chosen != null) askQuestions(call, answers + listOf(chosen))
            else {
                onApprovalCardActiveChanged(false)
                // A dismissed question answers the whole call with null, including the questions
                // not yet asked.
                agent?.answer(call.id, null)
            }
        }
        onApprovalCardActiveChanged(true)
    }

    /**
     * Edit and resend of the earlier user message [messageId]: the files the agent changed after it get their content
     * from before that turn back, the later messages are dropped and [newText] runs as a new turn.
     */
    fun editMessage(messageId: String, newText: String): Job? {
        // a running turn stops first; the edit goes on once it has finished
        if (store.state.isRequestInProgress && agent != null) { editNext = messageId to newText; agent?.stop(); return null }
        // Without a running turn this still stops any agent that exists before the files are
        // reverted.
        agent?.stop()
        // A message with no checkpoint leaves the chat as it is and starts nothing.
        val checkpoint = store.prepareCheckpoint(messageId) ?: return null
        // Checkpoint paths are made absolute against the project before the files are reverted.
        CheckpointService(project).revertFiles(checkpoint.fileReverts.map { it.copy(filePath = PathUtils.toAbsoluteSystemIndependentPath(project, it.filePath)) })
        store.deleteMessagesFrom(messageId)
        store.updateState { it.copy(chatState = it.chatState.copy(historyJson = null)) }
        store.setRequestInProgress(false)
        // The resent text is a new message with a fresh id, in the current chat mode and plan
        // mode.
        return run(Message.UserMessage(newText, id = UUID.randomUUID().toString(), chatMode = mode, skill = skill(newText)), store.state.chatState.planMode)
    }

    override fun clear() {
        agent?.stop()
        // A fresh, empty chat state replaces the current chat.
        store.loadState(com.syderix.sberai.agent.AgentChatState())
        onCleanChatInputPanel()
        refresh(force = true)
    }

    // Loads from history off the UI thread; the chat mode is restored from the chat's askMode flag
    // before the view rebuilds.
    override fun loadChat(chatId: UUID): Job = scope.launch {
        store.loadStateFromHistory(chatId)
        mode = if (store.state.chatState.askMode) ChatMode.ASK else ChatMode.AGENT
        refresh(force = true)
    }

    override fun updateChatName(name: String) = store.updateChatName(name, fromUser = true)
    override fun getChatName(): String = store.state.chatState.chatName ?: TellaVanBundle.message("giga.code.chat.message.new.chat")
    override fun updateFontSize(fontSize: Int) {
        this.fontSize = fontSize
        errorArea.font = errorArea.font.deriveFont(Font.PLAIN, fontSize.toFloat())
        messagesPanel.components.filterIsInstance<HasFont>().forEach { it.setFontSize(fontSize) }
    }

    // The welcome panel shows only for an empty chat with no work in progress.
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

    // This panel has no staged checkpoints, so the answer is always false.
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
        // A running turn keeps its agent; the renewal is skipped rather than disposing the agent
        // mid-turn.
        if (store.isBusy) return
        agent?.let { Disposer.dispose(it) }
        agent = null
        onUpdateView()
    }

    /** Runs the last user message again when it got no answer (it failed while signed out). */
    fun retryAfterReauth() {
        // Only a last message from the user, with no reply after it, is retried.
        val last = store.state.chatState.messages.lastOrNull() as? Message.UserMessage ?: return
        if (store.isBusy) return
        // The last message is removed first, because run adds it again.
        store.removeLastMessage { it.chatState.messages.isNotEmpty() }
        run(last, store.state.chatState.planMode)
    }

    /** Summarises the chat through the agent; later turns send the summary in place of the history it replaces. */
    fun compactNow() {
        // No compaction while busy or for an empty chat.
        if (store.isBusy || store.state.chatState.messages.isEmpty()) return
        val agent = runCatching { agent() }.getOrElse { LOG.warn("Compaction failed", it); return }
        store.setCompacting(true)
        refresh(force = true)
        onUpdateInputPanelState()
        scope.launch {
            val summary = runCatching { agent.compact() }.onFailure { LOG.warn("Compaction failed", it) }.getOrNull()
            // The summary is recorded at the current message count, so it stands in for the
            // messages before that point; a failed compaction records nothing but still clears the
            // flag.
            if (summary != null) store.recordCompaction(com.syderix.sberai.agent.CompactionPoint(store.state.chatState.messages.size, summary, System.currentTimeMillis()))
            store.setCompacting(false)
            refresh(force = false)
            ui { onUpdateInputPanelState() }
        }
    }

    override fun dispose() {
        // Cancelling the scope stops loads and compactions that are still running before the
        // message components are disposed.
        scope.cancel()
        ChatUtils.disposeTree(messagesPanel)
    }

    // Every UI change is posted to the UI thread, even when called from it.
    private fun ui(block: () -> Unit) = ApplicationManager.getApplication().invokeLater(block)

    // Each refresh rebuilds the whole view; force is passed to scrollToEnd.
    private fun refresh(force: Boolean) = ui {
        render()
        onUpdateView()
        scrollToEnd(force)
    }

    /**
     * Syncs the message list with the chat: a user message per component, the rest between two user messages as one
     * assistant group (subagent runs grouped, a divider where the history was compacted), then the error and the queue.
     */
    private fun render() {
        val chat = store.state.chatState
        val grouped = groupMessages(chat.messages)
        // Group indices of the messages other than tool results, in message order; they place the
        // compaction dividers.
        val visible = grouped.groupIndexByMessage.filterIndexed { i, _ -> chat.messages[i] !is Message.ToolMessage }
        val separators = computeSeparatorGroupIndices(chat.messages, chat.compactions, visible)
        val items = buildList {
            grouped.groups.forEachIndexed { i, group ->
                if (i in separators) add(RenderItem.Separator)
                // A group of one assistant message is skipped when that message is not visible;
                // every other group is always shown.
                if ((group as? MessageGroup.Single)?.message.let { it !is Message.AssistantMessage || it.isVisible() }) add(group.toRenderItem())
            }
            if (store.state.isCompacting) add(RenderItem.Compacting)
        }
        syncMessageComponents(messagesPanel, filterTodoWriteToolCalls(items), chat.error != null, ::userComponent) {
            AssistantMessageGroupComponent(project, ::messageComponent, toolbar)
        }
        // Components created by this sync get the chosen font size too.
        fontSize?.let { size -> messagesPanel.components.filterIsInstance<HasFont>().forEach { it.setFontSize(size) } }
        errorArea.text = chat.error?.message.orEmpty()
        errorArea.isVisible = chat.error != null
        queuePanel.update(chat.queuedMessages, chat.queuePaused, chat.queuePausedByInterrupt)
        chat.messages.asReversed().firstNotNullOfOrNull { (it as? Message.AssistantMessage)?.tool as? TodoWriteToolCall }?.let(todoPanel::updateTodoList)
        todoPanel.updateVisibility(mode == ChatMode.AGENT)
        revalidate()
        repaint()
    }

    private fun userComponent(message: Message): JComponent {
        val id = (message as? Message.UserMessage)?.id
        // Only a UserMessage carries an id, so only it can be edited and resent; other user
        // messages get no quick edit.
        return UserMessageComponent(message as Message.AbstractUserMessage, project, onQuickEditSend = if (id == null) null else { text, _ -> editMessage(id, text) })
    }

    // The plan file is passed so that an assistant message can show the plan.
    private fun messageComponent(message: Message): JComponent =
        if (message is Message.AssistantMessage) AssistantMessageComponent(message, project, agent?.planFile) else userComponent(message)

    companion object {
        private val LOG = Logger.getInstance(AgentPanel::class.java)
    }
}
