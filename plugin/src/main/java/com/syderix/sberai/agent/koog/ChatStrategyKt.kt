/*
 * Builds the Koog graph strategy for a streaming chat agent. Input that parses as router JSON
 * skips the model and goes straight to tool execution; any other input is optionally compacted,
 * appended as a user message and sent to the model as a streaming request. Tool calls in a reply
 * are executed sequentially or in parallel. Their results are appended to the prompt, the history
 * may be compacted again, and the model is re-queried in a loop until it answers with text. Blank
 * replies go to a repeat node. Agent storage keys carry the stream failure, the repeat counter and
 * a compression-in-progress flag between nodes.
 */
package com.syderix.sberai.agent.koog

import ai.koog.agents.core.agent.context.AIAgentGraphContextBase
import ai.koog.agents.core.agent.entity.AIAgentGraphStrategy
import ai.koog.agents.core.agent.entity.AIAgentStorage
import ai.koog.agents.core.agent.entity.ToolSelectionStrategy
import ai.koog.agents.core.agent.session.AIAgentLLMWriteSession
import ai.koog.agents.core.annotation.InternalAgentsApi
import ai.koog.agents.core.dsl.builder.AIAgentNodeDelegate
import ai.koog.agents.core.dsl.builder.node
import ai.koog.agents.core.dsl.builder.strategy
import ai.koog.agents.core.dsl.extension.HistoryCompressionStrategy
import ai.koog.agents.core.dsl.extension.ReceivedToolResults
import ai.koog.agents.core.dsl.extension.ToolCalls
import ai.koog.agents.core.dsl.extension.llmCompressHistoryImpl
import ai.koog.agents.core.dsl.extension.onTextMessage
import ai.koog.agents.core.dsl.extension.onToolCalls
import ai.koog.agents.core.environment.ReceivedToolResult
import ai.koog.agents.core.environment.ToolResultKind
import ai.koog.prompt.message.Message
import ai.koog.prompt.message.MessagePart
import ai.koog.prompt.message.ResponseMetaInfo
import ai.koog.prompt.streaming.StreamFrame
import ai.koog.prompt.structure.StructureDefinition
import ai.koog.serialization.JSONObject
import ai.koog.serialization.kotlinx.toKoogJSONObject

import com.syderix.sberai.agent.AgentEventsListener
import com.syderix.sberai.agent.koog.compaction.TellaVanCompactionStrategy
import com.syderix.sberai.agent.koog.upstreamfix.toMessageResponse

import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.toList
import kotlinx.serialization.json.Json

/**
 * Name given to the node that turns router JSON input into tool calls.
 */
public const val NODE_EXTRACT_TOOL_CALL: String = "extractToolCall"

private val logger: KLogger = KotlinLogging.logger {}

/**
 * Defaults are compression on, sequential tool execution and an empty mode reminder. Both lambdas
 * are read again each time a node uses them, so a change takes effect from the next batch or
 * compaction.
 */
public fun chatAgentStrategy(
    compressHistory: Boolean = true,
    listener: AgentEventsListener? = null,
    parallelToolCalls: () -> Boolean = { false },
    modeReminder: () -> String = { "" },
): AIAgentGraphStrategy<String, String> =
    streamingChatAgentStrategy(compressHistory, listener, parallelToolCalls, modeReminder)

internal fun String?.toRouterInput(): RouterInput? {
    // Only text whose very first character is '{' is tried, so leading whitespace or malformed
    // JSON makes the input ordinary chat text.
    if (isNullOrBlank() || first() != '{') return null
    return runCatching { Json.decodeFromString(RouterInput.serializer(), this) }.getOrNull()
}

@OptIn(InternalAgentsApi::class)
internal suspend fun <T> AIAgentGraphContextBase.maybeCompactHistory(
    input: T,
    compressHistory: Boolean,
    compressionStrategy: HistoryCompressionStrategy,
) {
    // Compaction happens only when it is enabled, the model reports a context length, and the
    // current prompt is judged to need it.
    if (!compressHistory) return

    val model = llm.readSession { this.model }
    // A model without a known context length is never compacted.
    val maxContextLength = model.contextLength ?: return
    val shouldCompact = llm.readSession { shouldCompactPromptAt(prompt, maxContextLength) }
    if (!shouldCompact) return

    // The flag stays set for the whole compression and is removed on both the success and failure
    // paths. A failure is rethrown after cleanup.
    storage.set(historyCompressionKey, true)
    try {
        llmCompressHistoryImpl(input, null, compressionStrategy, true)
    } catch (e: Throwable) {
        storage.remove(historyCompressionKey)
        throw e
    }
    storage.remove(historyCompressionKey)
}

@OptIn(InternalAgentsApi::class)
private fun nodeExecuteMultipleTools(
    name: String? = null,
    parallelToolCalls: () -> Boolean = { false },
): AIAgentNodeDelegate<ToolCalls, ReceivedToolResults> =
    node(name) { toolCalls ->
        ReceivedToolResults(
            executeToolBatch(toolCalls.toolCalls, parallelToolCalls()) { call ->
                try {
                    environment.executeTool(call)
                } catch (e: Exception) {
                    // Failures become results rather than exceptions, so the other calls in the
                    // batch still produce results and, in parallel mode, awaitAll is not aborted.
                    call.toFailureResult(e)
                }
            }
        )
    }

public suspend fun executeToolBatch(
    toolCalls: List<MessagePart.Tool.Call>,
    parallel: Boolean,
    executeTool: suspend (MessagePart.Tool.Call) -> ReceivedToolResult,
): List<ReceivedToolResult> {
    // Sequential mode runs the calls one after another in list order. Parallel mode starts all
    // calls at once, and awaitAll still returns the results in input order.
    if (!parallel) return toolCalls.map { executeTool(it) }

    return coroutineScope {
        toolCalls
            .map { call ->
                async { executeTool(call) }
            }
            .awaitAll()
    }
}

internal fun MessagePart.Tool.Call.toFailureResult(e: Throwable): ReceivedToolResult =
    ReceivedToolResult(
        id,
        tool,
        runCatching { argsJson.toKoogJSONObject() }.getOrElse { JSONObject(emptyMap()) },
        null,
        "Tool with name '$tool' failed to execute due to the error: ${e.message}",
        ToolResultKind.Failure(e),
        null,
    )

private fun nodeLLMRequestStreamingSendMultipleToolResults(
    name: String? = null,
    appendPrompt: Boolean = true,
): AIAgentNodeDelegate<ReceivedToolResults, Message.Assistant> =
    node(name) { results ->
        llm.writeSession {
            if (appendPrompt) {
                this.appendPrompt {
                    results.toolResults.forEach { toolResult(it.toMessagePart()) }
                }
            }
            // The session appends the tool results first only when appendPrompt is true; this
            // graph passes false because the results were already appended.
            requestLLMStreamingAndHandleLoops(storage, null)
        }
    }

private fun nodeLLMRequestStreamingAndSendResults(
    name: String? = null,
    structureDefinition: StructureDefinition? = null,
): AIAgentNodeDelegate<String, Message.Assistant> =
    node(name) { input ->
        llm.writeSession {
            // The user text is added before the request so the model sees it as the latest turn.
            appendPrompt {
                user(input)
            }
            requestLLMStreamingAndHandleLoops(storage, structureDefinition)
        }
    }

@OptIn(InternalAgentsApi::class)
internal suspend fun AIAgentLLMWriteSession.requestLLMStreamingAndHandleLoops(
    storage: AIAgentStorage,
    structureDefinition: StructureDefinition?,
): Message.Assistant {
    // A failure left over from an earlier request is cleared so the repeat edges react only to
    // this request.
    storage.remove(streamingExceptionKey)

    // Loop checking runs before each request so the reminder reaches the model in the same turn.
    val loopedCalls = detectToolCallLoop()
    if (loopedCalls.isNotEmpty()) {
        addLoopReminder(loopedCalls)
    }

    // A stream error stops collection and is recorded; the frames received before it are still
    // assembled. If assembly fails, an empty assistant message is returned, and isBlankResponse
    // treats it as blank.
    val response = requestLLMStreaming(structureDefinition)
        .catch { throwable -> handleStreamingException(storage, throwable) }
        .toList()
        .toMessageResponseSafe { throwable -> handleAssemblyException(storage, throwable) }

    // Blank replies are not added to the prompt, and the repeat counter is kept, so the repeat
    // node sees the count from consecutive blank replies.
    if (response.isBlankResponse()) return response

    storage.remove(repeatCounterKey)
    appendPrompt {
        message(response)
    }
    return response
}

private suspend fun Iterable<StreamFrame>.toMessageResponseSafe(
    onFailure: suspend (Throwable) -> Unit,
): Message.Assistant =
    try {
        toMessageResponse()
    } catch (e: Throwable) {
        onFailure(e)
        Message.Assistant(emptyList(), ResponseMetaInfo.Empty)
    }

private suspend fun handleStreamingException(storage: AIAgentStorage, throwable: Throwable) {
    logger.warn(throwable) { "Error while streaming LLMs response." }
    storage.set(streamingExceptionKey, throwable)
}

private suspend fun handleAssemblyException(storage: AIAgentStorage, throwable: Throwable) {
    // An assembly error after a stream error is only logged, so the stored throwable stays the
    // original stream failure.
    if (storage.get(streamingExceptionKey) != null) {
        logger.warn(throwable) { "Response assembly failed after the stream had already failed." }
    } else {
        handleStreamingException(storage, throwable)
    }
}

/**
 * Compares the newest run of consecutive tool-call parts with the run before it. For example, with
 * parts [call(read,a), result, call(read,a), call(grep,b), result], the current set is
 * {(grep,b),(read,a)} and the previous set is {(read,a)}, so (read,a) is reported.
 */
private fun AIAgentLLMWriteSession.detectToolCallLoop(): Set<Pair<String, String>> {
    val allParts = prompt.messages.flatMap { it.parts }

    var tail = allParts.size - 1
    while (tail >= 0 && allParts[tail] !is MessagePart.Tool.Call) tail--

    val currentCalls = buildSet {
        while (tail >= 0 && allParts[tail] is MessagePart.Tool.Call) {
            val call = allParts[tail] as MessagePart.Tool.Call
            add(call.tool to call.args)
            tail--
        }
    }
    // With no tool calls at all, or only one batch, there is nothing to compare.
    if (currentCalls.isEmpty()) return emptySet()

    while (tail >= 0 && allParts[tail] !is MessagePart.Tool.Call) tail--

    val previousCalls = buildSet {
        while (tail >= 0 && allParts[tail] is MessagePart.Tool.Call) {
            val call = allParts[tail] as MessagePart.Tool.Call
            add(call.tool to call.args)
            tail--
        }
    }
    if (previousCalls.isEmpty()) return emptySet()

    // Repeated calls to these three tools are never reported, even with identical arguments.
    val statusTools = setOf("todo_write", "enter_plan_mode", "exit_plan_mode")
    return currentCalls
        .filter { (tool, args) -> tool !in statusTools && (tool to args) in previousCalls }
        .toSet()
}

/** Injects a corrective reminder when repeated identical tool calls are detected. */
private fun AIAgentLLMWriteSession.addLoopReminder(
    loopedCalls: Set<Pair<String, String>>,
) {
    logger.warn {
        "Tool call loop detected: ${loopedCalls.joinToString(",")}"
    }
    appendPrompt {
        user {
            +"<system-reminder>"
            +"You are repeating the same tool calls without making progress toward the task."
            loopedCalls.forEach { +"- Tool call `${it.first}` with arguments `${it.second}` was repeated in consecutive responses." }
            +"Analyze the results you already have from these tool calls and determine your next action. "
            +"Do not repeat the same calls — use the information already available to you."
            +"</system-reminder>"
        }
    }
}

/**
 * A reply counts as blank when its text is empty, whitespace or just "...", and it carries no
 * attachment or tool call.
 */
public fun Message.Assistant.isBlankResponse(): Boolean =
    (textContent().isBlank() || textContent().trim() == "...") && parts.none { it is MessagePart.Attachment || it is MessagePart.Tool.Call }

private fun streamingChatAgentStrategy(
    compressHistory: Boolean,
    listener: AgentEventsListener?,
    parallelToolCalls: () -> Boolean,
    modeReminder: () -> String,
): AIAgentGraphStrategy<String, String> = strategy(
    name = "streaming chat",
    toolSelectionStrategy = ToolSelectionStrategy.ALL,
) {
    // One compaction strategy instance serves both compaction nodes.
    val compressionStrategy = TellaVanCompactionStrategy(listener, modeReminder)
    val nodeCompactBeforeUserInput by node<String, String>("compactBeforeUserInput") { input ->
        maybeCompactHistory(input, compressHistory, compressionStrategy)
        input
    }
    val nodeCompactBeforeToolResults by node<ReceivedToolResults, ReceivedToolResults>("compactBeforeToolResults") { results ->
        maybeCompactHistory(results, compressHistory, compressionStrategy)
        results
    }
    val nodeAppendToolResults by node<ReceivedToolResults, ReceivedToolResults>("appendToolResults") { results ->
        llm.writeSession {
            appendPrompt {
                results.toolResults.forEach { toolResult(it.toMessagePart()) }
            }
        }
        results
    }
    val nodeCallLLM by nodeLLMRequestStreamingAndSendResults("sendStreamingInput")
    val nodeExecuteTool by nodeExecuteMultipleTools("nodeExecuteTool", parallelToolCalls)
    // Appending is disabled here because nodeAppendToolResults already appended the results before
    // compaction, so compaction sees them. Appending again would duplicate them.
    val nodeSendToolResult by nodeLLMRequestStreamingSendMultipleToolResults("nodeSendToolResult", appendPrompt = false)
    val repeat by node<Message.Assistant, Message.Assistant> { message -> repeatAssistantMessage(this, message) }
    val nodeExtractToolCall by node<String, ToolCalls>(NODE_EXTRACT_TOOL_CALL) { input ->
        extractToolCall(input)
    }

    // Exactly one of these two start edges matches any input, because their conditions are
    // opposites.
    edge(nodeStart.forwardTo(nodeCompactBeforeUserInput).onCondition { input -> input.toRouterInput() == null })
    edge(nodeStart.forwardTo(nodeExtractToolCall).onCondition { it.toRouterInput() != null })
    edge(nodeExtractToolCall.forwardTo(nodeExecuteTool))

    edge(nodeCompactBeforeUserInput.forwardTo(nodeCallLLM))
    edge(nodeCallLLM.forwardTo(nodeExecuteTool).onToolCalls { true })
    edge(nodeCallLLM.forwardTo(repeat).onCondition { message -> message.isBlankResponse() })
    // A stream failure recorded in storage ends the run with the repeat node's text. Otherwise
    // that text re-enters the user-input path and is sent to the model as a new user message.
    edge(repeat.forwardTo(nodeFinish).onCondition { storage.get(streamingExceptionKey) != null }.transformed { it.textContent() })
    edge(repeat.forwardTo(nodeCompactBeforeUserInput).onCondition { storage.get(streamingExceptionKey) == null }.transformed { it.textContent() })
    edge(nodeExecuteTool.forwardTo(nodeAppendToolResults))
    edge(nodeAppendToolResults.forwardTo(nodeCompactBeforeToolResults))
    edge(nodeCompactBeforeToolResults.forwardTo(nodeSendToolResult))

    edge(nodeSendToolResult.forwardTo(nodeExecuteTool).onToolCalls { true })
    edge(nodeSendToolResult.forwardTo(repeat).onCondition { message -> message.isBlankResponse() })
    edge(nodeSendToolResult.forwardTo(nodeFinish).onTextMessage { true })
    edge(nodeCallLLM.forwardTo(nodeFinish).onTextMessage { true })
}
