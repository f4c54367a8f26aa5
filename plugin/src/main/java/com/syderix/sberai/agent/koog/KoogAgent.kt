/*
 * Runs chat turns through Koog's KoogAgentTask and turns its events back into chat messages and
 * tool-call cards. send builds one task per turn, seeds it with the decoded model history or a
 * replay of the chat text, wraps every tool so that it can wait for approval, and launches it on
 * an IO scope. stop, approve and answer then steer that running turn. The inner Events class
 * streams assistant text through ThinkTagStreamParser, converts tool events into ToolCall values
 * through toolCallOf, and groups subagent output under the agent call that started it. Every
 * reported call is kept in calls, where the approval and question paths find it by the
 * ExecutingToolCall id in the coroutine context.
 */
package com.syderix.sberai.agent.koog

import ai.koog.agents.core.tools.ToolBase
import ai.koog.agents.core.tools.ToolCallMetadata
import ai.koog.agents.core.tools.ToolRegistry
import ai.koog.prompt.dsl.PromptBuilder
import ai.koog.prompt.streaming.StreamFrame
import ai.koog.serialization.JSONElement
import ai.koog.serialization.JSONObject
import ai.koog.serialization.JSONSerializer
import ai.koog.serialization.kotlinx.toKotlinxJsonElement
import ai.koog.serialization.kotlinx.toKotlinxJsonObject
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.syderix.sberai.agent.Agent
import com.syderix.sberai.agent.AgentEventsListener
import com.syderix.sberai.agent.AgentListener
import com.syderix.sberai.agent.AgentStorage
import com.syderix.sberai.agent.CompactionConstants
import com.syderix.sberai.agent.DiffToolCall
import com.syderix.sberai.agent.EditFileToolCall
import com.syderix.sberai.agent.EnterPlanModeToolCall
import com.syderix.sberai.agent.ExecuteCommandToolCall
import com.syderix.sberai.agent.ExecutingToolCall
import com.syderix.sberai.agent.ExitPlanModeToolCall
import com.syderix.sberai.agent.GlobToolCall
import com.syderix.sberai.agent.ListFilesToolCall
import com.syderix.sberai.agent.McpToolCall
import com.syderix.sberai.agent.Message
import com.syderix.sberai.agent.MultiEditFileToolCall
import com.syderix.sberai.agent.QuestionInfo
import com.syderix.sberai.agent.QuestionOption
import com.syderix.sberai.agent.QuestionResult
import com.syderix.sberai.agent.QuestionToolCall
import com.syderix.sberai.agent.ReadFileToolCall
import com.syderix.sberai.agent.SearchFilesToolCall
import com.syderix.sberai.agent.SemanticSearchToolCall
import com.syderix.sberai.agent.SkillToolCall
import com.syderix.sberai.agent.StoreState
import com.syderix.sberai.agent.SubagentFinishedToolCall
import com.syderix.sberai.agent.SubagentStartedToolCall
import com.syderix.sberai.agent.TodoWriteToolCall
import com.syderix.sberai.agent.ToolCall
import com.syderix.sberai.agent.ToolCallStatus
import com.syderix.sberai.agent.WriteFileToolCall
import com.syderix.sberai.agent.enabledSubagents
import com.syderix.sberai.agent.getMcpServerName
import com.syderix.sberai.agent.getMcpToolName
import com.syderix.sberai.agent.koog.mcp.McpToolApproval
import com.syderix.sberai.agent.koog.tools.AgentToolSession
import com.syderix.sberai.agent.koog.tools.createAgentToolRegistry
import com.syderix.sberai.agent.koog.tools.startedMcpClients
import com.syderix.sberai.agent.prompt.ResponsePrompts
import com.syderix.sberai.agent.prompt.SystemReminders
import com.syderix.sberai.agent.services.FileSearchResult
import com.syderix.sberai.agent.services.SemanticSearchResult
import com.syderix.sberai.agent.settings.AgentSettings
import com.syderix.sberai.api.TellaVanClientService
import com.syderix.sberai.client.TraceInfo
import com.syderix.sberai.client.config.model.Configuration
import com.syderix.sberai.client.util.addSessionId
import com.syderix.sberai.client.util.addTraceInfo
import com.syderix.sberai.context.ContextElement
import com.syderix.sberai.rules.model.Rule
import com.syderix.sberai.rules.service.RulesService
import com.syderix.sberai.service.chat.infra.ChatSettingsService
import com.syderix.sberai.util.PathUtils
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.logging.Level
import java.util.logging.Logger
import kotlin.io.path.exists
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import ai.koog.prompt.message.Message as KoogMessage

/**
 * The chat agent loop over [KoogAgentTask]: one task per turn, the conversation carried in the chat state (the
 * serialized model history, else the chat's text). Tool calls are reported as [ToolCall]s; edits, shell commands and
 * MCP calls wait for the user's approval unless an auto-approve rule or setting covers them.
 */
class KoogAgent(
    private val project: Project,
    private val config: Configuration.AgentConfig,
    private val stateProvider: () -> StoreState,
    private val listener: AgentListener,
    newSession: (KoogAgent) -> AgentToolSession,
) : Agent {
    /**
     * SupervisorJob keeps the scope usable after a turn fails or is cancelled; only dispose
     * cancels the scope itself.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Holds the latest reported version of each tool call in the running turn, keyed by id. report
     * writes it, the approval, question and completion paths read it, and it is cleared when the
     * turn ends.
     */
    private val calls = ConcurrentHashMap<String, ToolCall>()
    /**
     * Holds one pending deferred per ask_user_question call that is waiting for answers; askUser
     * removes the entry once it completes or is cancelled.
     */
    private val answers = ConcurrentHashMap<String, CompletableDeferred<QuestionResult?>>()
    /** The chat's tool session: its plan file and to-do list last as long as this agent. */
    private val session by lazy { newSession(this) }
    /**
     * Volatile because approve and stop read this from the caller's thread, while the turn's
     * coroutine clears it from an IO thread.
     */
    @Volatile private var task: KoogAgentTask? = null
    @Volatile private var job: Job? = null

    override fun send(message: Message.UserMessage): Job {
        // The previous job is captured before stop sets job to null, so the new turn can still
        // join it.
        val previous = job
        // This cancels the old turn's pending approvals and its job; the old turn's finally block
        // may still be running when the new coroutine starts.
        stop()
        // The chat is read once here: this turn's mode, history and earlier messages all come from
        // this snapshot.
        val chat = stateProvider().chatState
        // The session's plan mode is reset from the chat at the start of every turn.
        session.planMode = chat.planMode
        val events = Events()
        val turn = newTask(chat.askMode, events)
        // task is set before the launch, so approve and stop already reach this turn while it
        // waits for the previous one.
        task = turn
        // The caller has already appended the new message, so only the messages before it are
        // kept. Example: [U1, A1, U2 (new)] gives [U1, A1]. If the id is not found, the whole list
        // is kept.
        val earlier = chat.messages.takeWhile { !(it is Message.UserMessage && it.id == message.id) }
        // MCP tools, built inside the task, wait for the same approval through the turn's context
        return scope.launch(McpToolApproval { awaitApproval(turn) }) {
            var error: Throwable? = null
            var stopped = false
            try {
                // the previous turn finishes its cleanup before this one reports anything
                withContext(NonCancellable) { previous?.join() }
                turnOffAnnoyingLogger()
                // When decode gives null, the setup block below falls back to replaying the chat
                // text.
                val history = KoogHistory.decode(chat.historyJson)
                // The rules depend on the chat's mode; a null result adds no rules message to the
                // project info.
                val rules = RulesService.getInstance(project).buildRulesContent(if (chat.askMode) Rule.ChatMode.ASK else Rule.ChatMode.AGENT)
                // Every tool in the registry is wrapped by gated, and ask mode starts no MCP
                // clients.
                turn.init(
                    taskId = UUID.randomUUID().toString(),
                    chatId = chat.id,
                    mcpClients = if (chat.askMode) emptyList() else startedMcpClients(),
                    toolRegistry = createAgentToolRegistry(session).tools.map { gated(it, turn) }.let { gatedTools -> ToolRegistry { gatedTools.forEach { tool(it) } } },
                    headersProvider = headers(chat.id),
                    compressHistory = true,
                    userProjectInfo = { user("<project_info>\nProject root: ${PathUtils.projectWorkingDir(project)}\nOS: ${System.getProperty("os.name")}\n</project_info>"); rules?.let { user(it) } },
                    modeReminder = { planReminder().orEmpty() },
                    plannerFollowUpReminder = { if (session.planMode) SystemReminders.plannerFollowUp(session.planFile.toString(), session.planFile.exists()) else null },
                ) {
                    // the project info and rules stand once, from this turn's userProjectInfo, not again from the history
                    if (history != null) KoogHistory.replay(this, history.filterNot { it is KoogMessage.User && (it.textContent().startsWith("<project_info>") || it.textContent() == rules) }) else replayText(earlier)
                }
                turn.run(message.copy(systemReminder = planReminder()).text)
                // The task can return normally after onAgentExecutionFailed, so this flag turns
                // such a run into an error for onFinished.
                if (events.failed) error = IllegalStateException("The agent run failed")
            } catch (e: CancellationException) {
                // Cancellation from stop or dispose is reported as a stopped turn with no error
                // and is not rethrown.
                stopped = true
            } catch (e: Throwable) {
                error = e
            } finally {
                // Text the parser still holds back is emitted before the task is closed.
                events.flush()
                turn.close()
                // Calls that never reached a final status, for example ones still running or
                // waiting for approval when the turn was cancelled, are closed as FAILED.
                calls.values.filter { !it.status.isFinalStatus }.forEach { listener.onToolCall(it.withStatus(ToolCallStatus.FAILED)) }
                calls.clear()
                // A newer send may already have installed its own task, so only this turn's own
                // task is cleared.
                if (task === turn) task = null
                // This is the turn's last report, sent after every message and tool-call update.
                listener.onFinished(error, stopped)
            }
        }.also { job = it }
    }

    override fun stop() {
        // Pending approvals are cancelled before the job, so tools suspended in awaitDecision are
        // released.
        task?.cancelPendingApprovals()
        job?.cancel()
        // isRunning returns false from here on, even though the cancelled coroutine's finally
        // block still runs later.
        job = null
    }

    override fun approve(toolCallId: String, approved: Boolean) {
        // A decision that arrives when no turn is running is dropped.
        val turn = task ?: return
        if (approved) turn.acceptTool(toolCallId) else turn.rejectTool(toolCallId)
    }

    override fun answer(toolCallId: String, result: QuestionResult?) {
        // An answer for a call that is not waiting, or has already been answered, is ignored.
        answers[toolCallId]?.complete(result)
    }

    override fun isRunning(): Boolean = job?.isActive == true

    override val planFile: String get() = session.planFile.toString()

    /**
     * The reminder is built fresh on each use, so it reflects the current plan mode and whether
     * the plan file exists yet.
     */
    private fun planReminder() = SystemReminders.onModeSwitch(null, session.planMode, session.planFile.toString(), session.planFile.exists())

    /** The session's `askUser`: the question card of the running ask_user_question call waits for the user's answers (null: dismissed). */
    suspend fun askUser(questions: List<QuestionInfo>): QuestionResult? {
        // The running call is found through the ExecutingToolCall element in the context; if it is
        // not a QuestionToolCall, the result is null, the same as a dismissal.
        val call = currentCoroutineContext()[ExecutingToolCall]?.toolCallId?.let { calls[it] } as? QuestionToolCall ?: return null
        // The deferred is registered before the card turns to AWAITING_APPROVAL, so an answer
        // given as soon as the card appears is not lost.
        val answer = CompletableDeferred<QuestionResult?>().also { answers[call.id] = it }
        report(call.withStatus(ToolCallStatus.AWAITING_APPROVAL))
        // The finally block removes the entry even when the turn is cancelled during the wait.
        val result = try { answer.await() } finally { answers.remove(call.id) }
        // A dismissal marks the call REJECTED. Answers are stored on the call, which goes back to
        // RUNNING until its completion event sets SUCCESS.
        report(if (result == null) call.withStatus(ToolCallStatus.REJECTED) else call.copy(result = result, status = ToolCallStatus.RUNNING))
        return result
    }

    /** The session's `approveModeSwitch`: entering plan mode needs no approval, leaving it waits for the user's approval of the plan card. */
    suspend fun approveModeSwitch(toPlan: Boolean): Boolean {
        if (toPlan) return true
        // Without a known running call, leaving plan mode is refused.
        val call = currentCoroutineContext()[ExecutingToolCall]?.toolCallId?.let { calls[it] } ?: return false
        report(call.withStatus(ToolCallStatus.AWAITING_APPROVAL))
        // Here null from awaitDecision means approval; any other value is the refusal.
        val approved = task?.approvalQueue?.awaitDecision(call.id) == null
        report(call.withStatus(if (approved) ToolCallStatus.RUNNING else ToolCallStatus.REJECTED))
        return approved
    }

    /** Summarises the chat so far (its model history, else its text) through [KoogAgentTask.compactNow]. */
    override suspend fun compact(): String? {
        // The state is read again here, so the summary covers the chat as it is now, not as it was
        // at the last send.
        val chat = stateProvider().chatState
        val history = KoogHistory.decode(chat.historyJson)
        // A separate task with its own Events is used, independent of any running turn.
        return newTask(chat.askMode, Events()).compactNow(headers(chat.id)) {
            if (history != null) KoogHistory.replay(this, history) else replayText(chat.messages)
        }
    }

    /**
     * The model and provider are resolved for each task, so a change of model in the settings
     * takes effect on the next turn.
     */
    private fun newTask(askMode: Boolean, events: Events) = KoogAgentTask(
        defaultModelId = service<ChatSettingsService>().getAgentModel(),
        modelProvider = ConfigModelProvider(askMode = askMode, config = config, project = project),
        apiKeyProvider = { TellaVanClientService.client.auth().getAccessToken() },
        subagentsProvider = { enabledSubagents(project) },
        eventsManager = events,
    )

    /**
     * The headers are returned as a lambda, so each invocation builds a new map with a fresh
     * TraceInfo.
     */
    private fun headers(chatId: UUID) = { buildMap<String, String> { addSessionId(chatId); addTraceInfo(TraceInfo()) } }

    override fun dispose() {
        stop()
        // stop runs first so the running turn gets its cancellation and approvals are released
        // before the scope goes.
        scope.cancel()
    }

    /** The chat's text as model history: after the last compaction, its summary in place of the messages it replaced. */
    private fun PromptBuilder.replayText(messages: List<Message>) {
        // Picks the last compaction that falls within these messages. Example: compactions at 4
        // and 10 with 8 messages pick 4, and the replay is the summary turn, the ack, then
        // messages 4 to 7.
        val point = stateProvider().chatState.compactions.lastOrNull { it.messageIndex <= messages.size }
        if (point != null) {
            // The summary and the ACK form a complete user and assistant exchange that stands in
            // for the dropped messages.
            user(CompactionConstants.composeSummaryTurn(point.summary, point.modeReminder))
            assistant(CompactionConstants.ACK)
        }
        replayMessages(messages.drop(point?.messageIndex ?: 0))
    }

    /**
     * Only user text and non-blank assistant text are replayed, so a text replay carries no tool
     * calls or results.
     */
    private fun PromptBuilder.replayMessages(messages: List<Message>) = messages.forEach {
        when (it) {
            is Message.AbstractUserMessage -> user(it.text)
            is Message.AssistantMessage -> if (it.content.isNotBlank()) assistant(it.content)
            else -> Unit
        }
    }

    /** Whether [call] must wait for the user: edits unless edits are auto-approved, commands and MCP calls without a matching rule. */
    private fun needsApproval(call: ToolCall): Boolean {
        // Settings and the chat's auto-approve lists are read on every call, so changes apply in
        // the middle of a turn.
        val settings = AgentSettings.getInstance(project)
        val chat = stateProvider().chatState
        // Any other call never waits here; questions and leaving plan mode have their own waits in
        // askUser and approveModeSwitch.
        return when (call) {
            is DiffToolCall -> !settings.isAutoApproveEditsEnabled()
            is ExecuteCommandToolCall -> !settings.isCommandAutoApproved(call.command, chat.autoApprovedCommands)
            is McpToolCall -> !settings.isMcpToolAutoApproved(call.serverName, call.toolName, chat.autoApprovedMcpTools)
            else -> false
        }
    }

    /** A call needing approval waits for the user's decision; a rejected call fails without running. */
    private suspend fun awaitApproval(turn: KoogAgentTask) {
        // If there is no ExecutingToolCall element, or the id has no reported call, the tool runs
        // without waiting.
        val id = currentCoroutineContext()[ExecutingToolCall]?.toolCallId
        val call = id?.let { calls[it] }
        if (call != null && needsApproval(call)) {
            report(call.withStatus(ToolCallStatus.AWAITING_APPROVAL))
            // This suspends until approve, rejectTool or cancelPendingApprovals settles the id; a
            // non-null value is the refusal.
            val refusal = turn.approvalQueue.awaitDecision(id)
            if (refusal != null) {
                report(call.withStatus(ToolCallStatus.REJECTED))
                // The exception fails the tool run, but onToolCallFailed returns early for
                // REJECTED calls, so the card stays rejected.
                throw IllegalStateException(Message.ToolRejected(id).text)
            }
            // An approved call goes back to RUNNING before the inner tool executes.
            report(call.withStatus(ToolCallStatus.RUNNING))
        }
    }

    /** Wraps [tool] so that a call needing approval waits for the user's decision ([awaitApproval]). */
    @Suppress("UNCHECKED_CAST")
    private fun gated(tool: ToolBase<*, *>, turn: KoogAgentTask): ToolBase<*, *> {
        // The cast erases the argument and result types; the wrapper only passes values through to
        // the same tool.
        val inner = tool as ToolBase<Any?, Any?>
        // The wrapper reuses the inner tool's descriptor and metadata, so the model sees an
        // unchanged tool.
        return object : ToolBase<Any?, Any?>(inner.argsType, inner.resultType, inner.descriptor, inner.metadata) {
            override suspend fun execute(args: Any?, metadata: ToolCallMetadata): Any? {
                // Approval comes before execution, so a rejected call never reaches the inner
                // tool.
                awaitApproval(turn)
                return inner.execute(args, metadata)
            }

            // The codecs delegate to the inner tool, so arguments and results are serialized
            // exactly as they were without the wrapper.
            override fun decodeArgs(rawArgs: JSONObject, serializer: JSONSerializer): Any? = inner.decodeArgs(rawArgs, serializer)
            override fun decodeResult(rawResult: JSONElement, serializer: JSONSerializer): Any? = inner.decodeResult(rawResult, serializer)
            override fun encodeArgs(args: Any?, serializer: JSONSerializer): JSONObject = inner.encodeArgs(args, serializer)
            override fun encodeResult(result: Any?, serializer: JSONSerializer): JSONElement = inner.encodeResult(result, serializer)
            override fun encodeResultToString(result: Any?, serializer: JSONSerializer): String = inner.encodeResultToString(result, serializer)
        }
    }

    private fun report(call: ToolCall, subagentId: String? = null) {
        // The call is stored before the listener is told, so later events and approvals start from
        // the version that was just reported.
        calls[call.id] = call
        listener.onToolCall(call, subagentId)
    }

    /** Turns the Koog events of a turn into messages and tool calls for the listener. */
    private inner class Events : AgentEventsListener {
        /**
         * A new id for each LLM call: every streamed update of one reply carries the same id.
         */
        private var messageId = UUID.randomUUID().toString()
        /**
         * Splits think-tag reasoning from visible content; a fresh parser is made per LLM call so
         * no state leaks between replies.
         */
        private var parser = ThinkTagStreamParser()
        private val content = StringBuilder()
        private val reasoning = StringBuilder()
        @Volatile var failed = false
        /** The `agent` call running each subagent (by its agent id), whose group the subagent's messages and cards join. */
        private val subagents = ConcurrentHashMap<String, String>()
        /**
         * Agent calls that have started but are not yet bound to a subagent, oldest first.
         */
        private val startedSubagents = ConcurrentLinkedQueue<String>()
        /**
         * The subagent group of the current LLM call, or null for the main agent.
         */
        private var subagentId: String? = null

        /** The `agent` call that runs [agentId]: a subagent's first call takes the earliest `agent` call not yet running one. */
        private fun subagentOf(agentId: String): String? =
            if (agentId == MAIN_AGENT) null else subagents[agentId] ?: startedSubagents.poll()?.also { subagents[agentId] = it }

        fun flush() {
            // finish returns whatever text the parser was still holding back.
            val rest = parser.finish()
            if (rest.content.isNotEmpty() || rest.reasoning.isNotEmpty()) emit(rest)
        }

        /**
         * Tells whether this reply has sent any message yet, so a tool card has a message to
         * belong to.
         */
        private var emitted = false

        private fun emit(out: ThinkTagStreamParser.Output) {
            emitted = true
            // When the parser reports contentWasReasoning, the content gathered so far is dropped
            // before the new part is appended.
            if (out.contentWasReasoning) content.clear()
            content.append(out.content)
            reasoning.append(out.reasoning)
            // The listener always receives the whole text gathered so far for this message id, not
            // just the latest delta.
            listener.onAssistantMessage(
                Message.AssistantMessage(content = content.toString(), reasoning = reasoning.toString().ifEmpty { null }, subagentId = subagentId, id = messageId),
            )
        }

        override suspend fun onLLMCallStarting(agentId: String) {
            // Flushing first completes the previous reply before this call's message id and
            // buffers are reset.
            flush()
            subagentId = subagentOf(agentId)
            messageId = UUID.randomUUID().toString()
            parser = ThinkTagStreamParser()
            emitted = false
            content.clear()
            reasoning.clear()
        }

        override suspend fun onLLMCallCompleted(runId: String, eventId: String, response: KoogMessage.Assistant?) {
            // Fallback for replies that were not streamed: if no text came through frames, the
            // final response text is emitted once.
            if (content.isEmpty() && response != null && response.textContent().isNotBlank()) emit(parser.accept(response.textContent()))
        }

        override suspend fun onLLMStreamingFrameReceived(frame: StreamFrame) {
            // Only text deltas are handled here; tool calls arrive through onToolCallStarting.
            if (frame is StreamFrame.TextDelta) emit(parser.accept(frame.text))
        }

        override suspend fun onToolCallStarting(
            storage: AgentStorage, eventId: String, runId: String, toolCallId: String?,
            toolName: String, toolArgs: JSONObject, agentId: String,
        ) {
            // Flushing first places any text the model wrote before the call ahead of its card.
            flush()
            // A missing id, or a tool that toolCallOf shows without a card, reports nothing.
            val call = toolCallOf(toolCallId ?: return, toolName, toolArgs.toKotlinxJsonObject(), agentId) ?: return
            // The agent call is queued so that the subagent's first LLM call binds to it in
            // subagentOf.
            if (call is SubagentStartedToolCall) startedSubagents.add(call.id)
            // the card belongs to this model reply's message, so the reply gets one even without text
            if (!emitted) emit(ThinkTagStreamParser.Output())
            // the file as it was before the edit, for the diff card and for reverting to a checkpoint
            val before = (call as? DiffToolCall)?.let { File(PathUtils.toAbsoluteSystemIndependentPath(project, it.filePath)) }
                ?.takeIf { it.isFile }?.readText()
            // The card is reported as RUNNING straight away; awaitApproval may then move it to
            // AWAITING_APPROVAL. For the main agent the group is null.
            report(
                when (call) {
                    is WriteFileToolCall -> call.copy(initialContent = before)
                    is MultiEditFileToolCall -> call.copy(initialContent = before)
                    else -> call
                }.withStatus(ToolCallStatus.RUNNING),
                subagentOf(agentId),
            )
        }

        override suspend fun onToolCallCompleted(
            storage: AgentStorage, eventId: String, runId: String, toolCallId: String?,
            toolName: String, toolArgs: JSONObject, toolResult: JSONElement?,
        ) {
            // Completion events for ids that were never reported are ignored.
            val call = calls[toolCallId ?: return] ?: return
            // This keeps a REJECTED card from being overwritten by a later event for the same id.
            if (call.status == ToolCallStatus.REJECTED) return
            val json = toolResult?.toKotlinxJsonElement()
            // The agent call's result is the subagent's report: its errorMessage if set, otherwise
            // its result, otherwise an empty string.
            if (call is SubagentStartedToolCall) return finishSubagent(call, (json as? JsonObject)?.let { it.str("errorMessage") ?: it.str("result") }.orEmpty())
            // A string primitive gives its content, and any other JSON gives its JSON text.
            // Example: "ok" becomes ok, while {"a":1} stays {"a":1}.
            val text = json?.let { (it as? JsonPrimitive)?.contentOrNull ?: it.toString() }
            val done = when (call) {
                is DiffToolCall -> {
                    // The final text is read from disk after the edit; if the path is no longer a
                    // file, no FileEditResult is sent.
                    val finalContent = File(PathUtils.toAbsoluteSystemIndependentPath(project, call.filePath)).takeIf { it.isFile }?.readText()
                    if (finalContent != null) listener.onToolResult(Message.FileEditResult(call.id, call.filePath, finalContent, call.isNewFile()))
                    call
                }
                is ExecuteCommandToolCall -> call.copy(result = text)
                is ReadFileToolCall -> call.copy(result = text)
                is McpToolCall -> call.copy(result = text)
                is ListFilesToolCall -> call.copy(result = text?.let(::filesOf))
                is GlobToolCall -> call.copy(result = text?.let(::filesOf))
                is SearchFilesToolCall -> call.copy(result = text?.let(::filesOf))
                is SemanticSearchToolCall -> call.copy(result = text?.let(::fragmentsOf))
                is SkillToolCall -> call.copy(result = text)
                is TodoWriteToolCall -> call.copy(result = text)
                is EnterPlanModeToolCall -> call.copy(result = text)
                is ExitPlanModeToolCall -> call.copy(result = text)
                else -> call
            }
            // Every completed call that reaches this point ends as SUCCESS, whatever its result
            // holds.
            report(done.withStatus(ToolCallStatus.SUCCESS))
        }

        override suspend fun onToolCallFailed(
            storage: AgentStorage, eventId: String, runId: String, toolCallId: String?,
            toolName: String, toolArgs: JSONObject, message: String,
        ) {
            val call = calls[toolCallId ?: return] ?: return
            if (call.status == ToolCallStatus.REJECTED) return
            // A failed agent call still closes its group, with the report marked as failed.
            if (call is SubagentStartedToolCall) return finishSubagent(call, message, failed = true)
            // Only errorMessage is filled in; errorDisplayMessage stays as it was.
            report(withErrorMessage(call, message).withStatus(ToolCallStatus.FAILED))
        }

        /** The subagent's report closes its group. */
        private fun finishSubagent(call: SubagentStartedToolCall, report: String, failed: Boolean = false) {
            // Removing through the values view drops the mapping of every subagent bound to this
            // call.
            subagents.values.remove(call.id)
            // This covers a subagent that finished without ever making an LLM call, so its entry
            // was never polled.
            startedSubagents.remove(call.id)
            // The report's id is derived from the agent call's id, and it is reported under that
            // call's group.
            report(SubagentFinishedToolCall("${call.id}-report", report, failed), call.id)
        }

        override suspend fun onAgentCompleted(agentId: String) = flush()
        override suspend fun onAgentExecutionFailed(agentId: String) {
            // This is set for whichever agentId fails, and send turns it into the turn's error.
            failed = true
            flush()
        }
        override suspend fun onTokenUsageUpdated(usedTokens: Long, contextLength: Long) = listener.onTokenUsage(usedTokens, contextLength)
        /**
         * The history is encoded with the same KoogHistory that send and compact decode.
         */
        override suspend fun onPromptSnapshot(messages: List<KoogMessage>) = listener.onHistory(KoogHistory.encode(messages))
    }

    private fun withErrorMessage(call: ToolCall, message: String): ToolCall = when (call) {
        is WriteFileToolCall -> call.copy(errorMessage = message)
        is EditFileToolCall -> call.copy(errorMessage = message)
        is MultiEditFileToolCall -> call.copy(errorMessage = message)
        is ExecuteCommandToolCall -> call.copy(errorMessage = message)
        is ReadFileToolCall -> call.copy(errorMessage = message)
        is McpToolCall -> call.copy(errorMessage = message)
        is ListFilesToolCall -> call.copy(errorMessage = message)
        is GlobToolCall -> call.copy(errorMessage = message)
        is SearchFilesToolCall -> call.copy(errorMessage = message)
        is SemanticSearchToolCall -> call.copy(errorMessage = message)
        is SkillToolCall -> call.copy(errorMessage = message)
        is QuestionToolCall -> call.copy(errorMessage = message)
        is EnterPlanModeToolCall -> call.copy(errorMessage = message)
        is ExitPlanModeToolCall -> call.copy(errorMessage = message)
        else -> call
    }

    /** The files a listing or search tool returned (see [ResponsePrompts.formatFilesList]). */
    private fun filesOf(text: String): FileSearchResult =
        ResponsePrompts.Json.decodeFromString(ResponsePrompts.FilesList.serializer(), text).let { FileSearchResult(it.files, it.didHitLimit) }

    /** The code fragments semantic_search returned (see SemanticSearchTool): their path, lines and content. */
    private fun fragmentsOf(text: String): SemanticSearchResult = SemanticSearchResult(
        Regex("<fragment path=\"(.*?)\" lines=\"(-?\\d+)-(-?\\d+)\">\n(.*?)\n</fragment>", RegexOption.DOT_MATCHES_ALL).findAll(text).map {
            // Example: a fragment with path "a/B.kt" and lines "3-9", followed by a newline, the
            // text "body" and another newline, gives path a/B.kt, from 3, to 9 and content body.
            val (path, from, to, content) = it.destructured
            // The element's first argument joins the path and the line range, for example
            // a/B.kt:3-9.
            ContextElement("$path:$from-$to", "", "", 0f, path, content, "", false, from.toInt(), to.toInt())
        }.toList(),
    )

    companion object {
        /** Held here so the level set below is not lost when the JUL logger would be garbage collected. */
        private val koogLogger: Logger = Logger.getLogger("ai.koog")
        // The agent id of the main agent: its calls belong to no subagent group, and it is
        // toolCallOf's default.
        private const val MAIN_AGENT = "agent 'main'"

        /** Keeps Koog's per-node and per-call INFO chatter out of the IDE log; warnings and errors still pass. */
        fun turnOffAnnoyingLogger() {
            // The level is set on the held logger, so it applies to every logger under "ai.koog"
            // that does not set its own level.
            koogLogger.level = Level.WARNING
        }

        /** The chat's view of the tool call [name] with [args] (the names the tools' schemas use) made by the agent [agentId]; null for tools shown without a card. */
        fun toolCallOf(id: String, name: String, args: JsonObject, agentId: String = MAIN_AGENT): ToolCall? {
            // Null when the key is missing or holds JSON null; a non-primitive value makes
            // jsonPrimitive throw.
            fun str(key: String) = args[key]?.jsonPrimitive?.contentOrNull
            val path = str("file_path").orEmpty()
            // For "edit", a non-empty "edits" array wins; otherwise the top-level old_string and
            // new_string form a single edit. Any name that is not matched here is treated as an
            // MCP tool.
            return when (name) {
                "read_file" -> ReadFileToolCall(id, path, args["offset"]?.jsonPrimitive?.intOrNull, args["limit"]?.jsonPrimitive?.intOrNull)
                "list_directory" -> ListFilesToolCall(id, str("path").orEmpty(), args["ignore"]?.jsonArray?.mapNotNull { it.jsonPrimitive.contentOrNull })
                "glob" -> GlobToolCall(id, str("pattern").orEmpty(), str("path"))
                "write_file" -> WriteFileToolCall(id, path, str("content").orEmpty())
                "edit" -> args["edits"]?.jsonArray?.takeIf { it.isNotEmpty() }?.let { edits ->
                    MultiEditFileToolCall(id, path, edits.map {
                        // Each edit falls back to empty strings and replace_all false when its
                        // fields are missing.
                        val e = it.jsonObject
                        MultiEditFileToolCall.Edit(
                            e["old_string"]?.jsonPrimitive?.contentOrNull.orEmpty(),
                            e["new_string"]?.jsonPrimitive?.contentOrNull.orEmpty(),
                            e["replace_all"]?.jsonPrimitive?.booleanOrNull ?: false,
                        )
                    })
                } ?: MultiEditFileToolCall(id, path, listOf(MultiEditFileToolCall.Edit(
                    str("old_string").orEmpty(), str("new_string").orEmpty(), args["replace_all"]?.jsonPrimitive?.booleanOrNull ?: false,
                )))
                "run_shell_command" -> ExecuteCommandToolCall(id, str("command").orEmpty(), args["timeout"]?.jsonPrimitive?.longOrNull)
                "grep_search" -> SearchFilesToolCall(
                    id, str("path"), str("pattern").orEmpty(), str("glob"), args["case_insensitive"]?.jsonPrimitive?.booleanOrNull ?: false,
                    args["multiline"]?.jsonPrimitive?.booleanOrNull ?: false, args["limit"]?.jsonPrimitive?.intOrNull,
                )
                "todo_write" -> TodoWriteToolCall(id, args["todos"]?.jsonArray.orEmpty().mapIndexed { i, it ->
                    val todo = it.jsonObject
                    // The status is matched to the enum name ignoring case, so "in_progress" gives
                    // IN_PROGRESS, while an unknown value gives PENDING; a missing id becomes the
                    // item's index.
                    TodoWriteToolCall.TodoItem(
                        todo.str("content").orEmpty(),
                        TodoWriteToolCall.TodoStatus.entries.firstOrNull { s -> s.name.equals(todo.str("status"), ignoreCase = true) } ?: TodoWriteToolCall.TodoStatus.PENDING,
                        todo.str("id") ?: "$i",
                    )
                }, agentId)
                "ask_user_question" -> QuestionToolCall(id, args["questions"]?.jsonArray.orEmpty().map {
                    // Options may be objects with a label and description, or bare strings that
                    // become an option with only a label.
                    val q = it.jsonObject
                    QuestionInfo(
                        q.str("question").orEmpty(),
                        q["options"]?.jsonArray.orEmpty().map { o -> (o as? JsonObject)?.let { QuestionOption(it.str("label").orEmpty(), it.str("description").orEmpty()) } ?: QuestionOption(o.jsonPrimitive.content) },
                        q["multiSelect"]?.jsonPrimitive?.booleanOrNull ?: false,
                        q.str("header"),
                    )
                })
                "enter_plan_mode" -> EnterPlanModeToolCall(id)
                "exit_plan_mode" -> ExitPlanModeToolCall(id)
                "skill" -> SkillToolCall(id, str("name").orEmpty())
                "agent" -> SubagentStartedToolCall(id, args.toString())
                "semantic_search" -> SemanticSearchToolCall(id, str("query").orEmpty(), args["k"]?.jsonPrimitive?.intOrNull ?: 10, args["similarity_threshold"]?.jsonPrimitive?.doubleOrNull ?: 0.5)
                else -> McpToolCall(id, serverName = getMcpServerName(name), toolName = getMcpToolName(name), arguments = args)
            }
        }
    }
}

/**
 * The file-level counterpart of toolCallOf's local str, used on nested objects such as to-do items
 * and questions.
 */
private fun JsonObject.str(key: String) = this[key]?.jsonPrimitive?.contentOrNull
