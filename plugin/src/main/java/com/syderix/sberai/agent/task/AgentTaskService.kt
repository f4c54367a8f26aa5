/*
 * Runs a one-off agent task for a project and returns its answer as plain text. `resolve` runs
 * first: it picks the system prompt and the model from the request and the settings, and it throws
 * before any model call if either is missing. `run` then streams the agent through a
 * `TextCollector`, which can forward text to an optional output sink. The answer is the
 * collector's filtered text, or the final answer when that text is blank.
 */
package com.syderix.sberai.agent.task

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.syderix.sberai.agent.Model
import com.syderix.sberai.agent.enabledSubagents
import com.syderix.sberai.agent.koog.BuiltinSubagents
import com.syderix.sberai.agent.koog.ConfigModelProvider
import com.syderix.sberai.agent.koog.KoogAgent
import com.syderix.sberai.agent.koog.resolveSubagentModel
import com.syderix.sberai.agent.koog.runAgentTask
import com.syderix.sberai.agent.koog.ThinkTagStreamParser
import com.syderix.sberai.api.TellaVanClientService
import com.syderix.sberai.client.TraceInfo
import com.syderix.sberai.client.util.addSessionId
import com.syderix.sberai.client.util.addTraceInfo
import com.syderix.sberai.service.chat.infra.ChatSettingsService
import com.syderix.sberai.service.settings.AppSettingsService
import com.syderix.sberai.widget.TellaVanBundle
import java.util.UUID

@Service(Service.Level.PROJECT)
class AgentTaskService(private val project: Project) {

    /**
     * The result is always trimmed; for example, a streamed "  done\n" becomes "done".
     */
    suspend fun run(request: AgentTaskRequest, output: AgentTaskOutput? = null): String {
        val (model, systemPrompt) = resolve(request)
        if (logger.isDebugEnabled) logger.debug("Running agent task '${request.id}' on model ${model.id}")

        val collector = TextCollector(output)
        // A new id is made for each call, so every header map built during this run carries the
        // same session id.
        val sessionId = UUID.randomUUID()

        KoogAgent.turnOffAnnoyingLogger()
        val answer = runAgentTask(
            agentId = request.id,
            model = model,
            systemPrompt = systemPrompt,
            prompt = request.prompt,
            uiListener = collector,
            tokenProvider = { TellaVanClientService.client.auth().getAccessToken() },
            headersProvider = { buildMap<String, String> { addSessionId(sessionId); addTraceInfo(TraceInfo()) } },
            maxConcurrentProvider = { AppSettingsService.getInstance().configuration.agent.maxConcurrentRequests },
        )
        // Prefer the parser-filtered streamed content, fall back to the final answer with think tags stripped.
        val collected = collector.finish()
        return (collected.ifBlank { ThinkTagStreamParser.parse(answer).content }).trim()
    }

    private fun resolve(request: AgentTaskRequest): Pair<Model, String> {
        val agent = AppSettingsService.getInstance().configuration.agent
        val modelProvider = ConfigModelProvider(askMode = false, config = agent, project = project)
        val subagents = enabledSubagents(project)
        // Built-in subagents are checked before enabled ones, so a built-in wins on a name clash;
        // an unknown name yields null.
        val embeddedPrompt = request.subagent?.let { name ->
            BuiltinSubagents.find(name)?.prompt
                ?: subagents.firstOrNull { it.name == name }?.prompt
        }
        // A blank request prompt falls through to the subagent's prompt; for example, systemPrompt
        // "  " with a known subagent uses that subagent's prompt.
        val systemPrompt = request.systemPrompt?.takeIf { it.isNotBlank() }
            ?: embeddedPrompt?.takeIf { it.isNotBlank() }
            ?: throw IllegalArgumentException("Agent task '${request.id}' has neither a system prompt nor a known subagent")
        // The request's modelId overrides the agent model from chat settings.
        val modelId = request.modelId ?: service<ChatSettingsService>().getAgentModel()
        // `request.modelSelector` is only used when no subagent is named.
        val model = if (request.subagent != null) {
            resolveSubagentModel(request.subagent, modelId, modelProvider, subagents)
        } else {
            modelProvider.findModel(modelId, request.modelSelector)
        } ?: error(TellaVanBundle.message("giga.code.agent.task.no.model"))
        return model to systemPrompt
    }

    companion object {
        private val logger = Logger.getInstance(AgentTaskService::class.java)

        /**
         * Returns the single project-level instance.
         */
        fun getInstance(project: Project): AgentTaskService = project.service()
    }
}
