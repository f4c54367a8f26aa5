/*
 * Builds the agent's tool set and runs one agent turn on a project outside any chat.
 * runProjectAgent first waits for the backend settings through awaitSettings and checks that a
 * main model exists. It then gives a KoogAgentTask the registry from createAgentToolRegistry and,
 * unless in ask mode, the SDK clients from startedMcpClients. One AgentToolSession is shared by
 * every tool and by the plan-mode reminders, so mode changes made by tools show up in later
 * reminders. The task is closed in a finally block before the collected text is returned.
 */
package com.syderix.sberai.agent.koog.tools

import ai.koog.agents.core.tools.ToolRegistry
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.syderix.sberai.agent.Message
import com.syderix.sberai.agent.ModelSelector
import com.syderix.sberai.agent.enabledSubagents
import com.syderix.sberai.agent.koog.ConfigModelProvider
import com.syderix.sberai.agent.koog.KoogAgent
import com.syderix.sberai.agent.koog.KoogAgentTask
import com.syderix.sberai.agent.prompt.SystemReminders
import com.syderix.sberai.agent.task.AgentTaskOutput
import com.syderix.sberai.agent.task.TextCollector
import com.syderix.sberai.api.TellaVanClientService
import com.syderix.sberai.client.TraceInfo
import com.syderix.sberai.client.util.addSessionId
import com.syderix.sberai.client.util.addTraceInfo
import com.syderix.sberai.mcp.client.AbstractMcpClient
import com.syderix.sberai.mcp.client.McpClient
import com.syderix.sberai.mcp.client.McpClientService
import com.syderix.sberai.mcp.client.McpConfigurationService
import com.syderix.sberai.service.chat.infra.ChatSettingsService
import com.syderix.sberai.service.settings.AppSettingsService
import com.syderix.sberai.service.settings.SettingsFetchState
import com.syderix.sberai.util.PathUtils
import com.syderix.sberai.widget.TellaVanBundle
import io.modelcontextprotocol.kotlin.sdk.client.Client
import java.util.UUID
import kotlin.io.path.exists
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

/** The agent's own tools for [session]; the registry builders of the main agent and subagents pick from it. */
fun createAgentToolRegistry(session: AgentToolSession): ToolRegistry = ToolRegistry {
    // Every tool gets the same session instance, so session state such as plan mode is shared
    // across all of them.
    tool(TodoWriteTool(session))
    tool(EnterPlanModeTool(session))
    tool(ExitPlanModeTool(session))
    tool(ListDirectoryTool(session))
    tool(ReadFileTool(session))
    tool(WriteFileTool(session))
    tool(EditTool(session))
    tool(GrepSearchTool(session))
    tool(GlobTool(session))
    tool(SemanticSearchTool(session))
    tool(SkillTool(session))
    tool(AskUserQuestionTool(session))
    tool(RunShellCommandTool(session))
}

/** SDK clients of the enabled MCP servers that have started (waiting up to [timeoutSeconds] for them to start). */
suspend fun startedMcpClients(timeoutSeconds: Int = 30): List<Client> {
    // Only ids of enabled configurations count; with none enabled, no client is waited for.
    val enabled = McpConfigurationService.getInstance().getConfigurations().filter { it.enabled }.map { it.id }.toSet()
    if (enabled.isEmpty()) return emptyList()
    val clients = McpClientService.instance.getClients().filter { it.serverId in enabled }
    // One timeout covers the waits for all clients in turn, not each client. On timeout
    // withTimeoutOrNull returns null and the code goes on with whatever states have been reached.
    withTimeoutOrNull(timeoutSeconds.seconds) { clients.forEach { c -> c.state.first { it != McpClient.State.STOPPED } } }
    // Clients in any state but STARTED are dropped, and so are clients that are not
    // AbstractMcpClient.
    return clients.filter { it.state.value == McpClient.State.STARTED }.mapNotNull { (it as? AbstractMcpClient<*>)?.sdkClient }
}

/** The app settings once the backend configuration has been fetched (started here when no fetch is under way). */
private suspend fun awaitSettings(timeoutSeconds: Int = 60): AppSettingsService {
    val settings = AppSettingsService.getInstance()
    // A fetch is started only from IDLE or FAILED, so a fetch already under way is not started
    // twice.
    if (settings.fetchState == SettingsFetchState.IDLE || settings.fetchState == SettingsFetchState.FAILED) settings.fetchSettingsAsync()
    withTimeoutOrNull(timeoutSeconds.seconds) {
        // Polls every 100 ms. After the timeout the settings are returned whatever their fetch
        // state.
        while (settings.fetchState != SettingsFetchState.SUCCESS && settings.fetchState != SettingsFetchState.FAILED) delay(100)
    }
    return settings
}

/**
 * One agent turn on [project] without a chat: [prompt] goes to the main agent with its tools and MCP tools (in
 * [askMode] the ask agent, without tools; with [planMode] the main agent in plan mode, which writes nothing but its
 * plan file). Returns the streamed answer text.
 */
suspend fun runProjectAgent(project: Project, prompt: String, askMode: Boolean, planMode: Boolean, output: AgentTaskOutput? = null): String {
    val config = awaitSettings().configuration.agent
    val collector = TextCollector(output)
    // There is no askUser callback, and approveModeSwitch returns true only for a switch into plan
    // mode.
    val session = AgentToolSession(project, planMode, askUser = null, approveModeSwitch = { toPlan -> toPlan })
    val sessionId = UUID.randomUUID()
    val modelId = service<ChatSettingsService>().getAgentModel()
    val modelProvider = ConfigModelProvider(askMode, config, project)
    // When no main model matches modelId, this throws an IllegalStateException with the bundle
    // message before any task is built.
    checkNotNull(modelProvider.findModel(modelId, ModelSelector.MAIN)) { TellaVanBundle.message("giga.code.agent.task.no.model") }
    val task = KoogAgentTask(
        modelId, modelProvider,
        { TellaVanClientService.client.auth().getAccessToken() }, { enabledSubagents(project) }, collector,
    )
    // Because this is a lambda, each call reads the session's current plan mode and whether the
    // plan file exists at that moment.
    val planReminder = { SystemReminders.onModeSwitch(null, session.planMode, session.planFile.toString(), session.planFile.exists()) }
    KoogAgent.turnOffAnnoyingLogger()
    try {
        // In ask mode the task gets no MCP clients. headersProvider builds a fresh map on each
        // call, with a new TraceInfo each time.
        task.init(
            taskId = sessionId.toString(),
            chatId = sessionId,
            mcpClients = if (askMode) emptyList() else startedMcpClients(),
            toolRegistry = createAgentToolRegistry(session),
            headersProvider = { buildMap<String, String> { addSessionId(sessionId); addTraceInfo(TraceInfo()) } },
            compressHistory = true,
            userProjectInfo = {
                user("<project_info>\nProject root: ${PathUtils.projectWorkingDir(project)}\nOS: ${System.getProperty("os.name")}\n</project_info>")
            },
            modeReminder = { planReminder().orEmpty() },
            plannerFollowUpReminder = { if (session.planMode) SystemReminders.plannerFollowUp(session.planFile.toString(), session.planFile.exists()) else null },
            prompt = {},
        )
        task.run(Message.UserMessage(prompt, systemReminder = planReminder()).text)
    } finally {
        // The task is closed even when init or run throws. The collected text is read only after
        // that.
        task.close()
    }
    return collector.finish().trim()
}
