/*
 * Adapts the shared agent storage, the events listener and a per-stream frame list into suspend
 * callbacks of the types Koog's event handler expects, with one factory per event. Some factories
 * return a handler class instance as the callback itself. Others wrap a top-level function in a
 * lambda that fixes its arguments. installFeatures passes one frame list to the
 * streaming-starting, frame and completed factories, so all three callbacks work on the same list.
 */
package com.syderix.sberai.agent.koog

import ai.koog.agents.core.feature.handler.agent.AgentCompletedContext
import ai.koog.agents.core.feature.handler.agent.AgentExecutionFailedContext
import ai.koog.agents.core.feature.handler.agent.AgentStartingContext
import ai.koog.agents.core.feature.handler.llm.LLMCallCompletedContext
import ai.koog.agents.core.feature.handler.llm.LLMCallStartingContext
import ai.koog.agents.core.feature.handler.node.NodeExecutionFailedContext
import ai.koog.agents.core.feature.handler.streaming.LLMStreamingCompletedContext
import ai.koog.agents.core.feature.handler.streaming.LLMStreamingFailedContext
import ai.koog.agents.core.feature.handler.streaming.LLMStreamingFrameReceivedContext
import ai.koog.agents.core.feature.handler.streaming.LLMStreamingStartingContext
import ai.koog.agents.core.feature.handler.subgraph.SubgraphExecutionFailedContext
import ai.koog.agents.core.feature.handler.tool.ToolCallCompletedContext
import ai.koog.agents.core.feature.handler.tool.ToolCallFailedContext
import ai.koog.agents.core.feature.handler.tool.ToolCallStartingContext
import ai.koog.agents.core.feature.handler.tool.ToolValidationFailedContext
import ai.koog.agents.features.eventHandler.feature.EventHandlerConfig
import ai.koog.prompt.streaming.StreamFrame
import com.syderix.sberai.agent.AgentEventsListener

// Koog event-handler factories wired by installFeatures; each binds its arguments to the handler below it.

internal fun bootstrapSession(storage: AIAgentStorage): suspend (AgentStartingContext) -> Unit =
    { setAgentStorageDelegate(it, storage) }

/**
 * The class instance is returned as the callback itself, so it must be callable as a suspend
 * function of the completed context.
 */
internal fun handleAgentCompleted(eventsManager: AgentEventsListener): suspend (AgentCompletedContext) -> Unit =
    KoogAgentCompletedHandler(eventsManager)

internal fun handleAgentExecutionFailed(eventsManager: AgentEventsListener): suspend (AgentExecutionFailedContext) -> Unit =
    KoogAgentExecutionFailedHandler(eventsManager)

/**
 * Takes no arguments, so this handler gets neither storage nor listener.
 */
internal fun handleNodeExecutionFailed(): suspend (NodeExecutionFailedContext) -> Unit = KoogNodeExecutionFailedHandler()

internal fun handleSubgraphExecutionFailed(): suspend (SubgraphExecutionFailedContext) -> Unit =
    KoogSubgraphExecutionFailedHandler()

internal fun handleLLMCallStarting(storage: AIAgentStorage, eventsManager: AgentEventsListener): suspend (LLMCallStartingContext) -> Unit =
    KoogLlmCallStartingHandler(storage, eventsManager)

/**
 * This factory wraps a top-level function instead of a class, and the context is passed as the
 * last argument.
 */
internal fun handleLLMCallCompleted(storage: AIAgentStorage, eventsManager: AgentEventsListener): suspend (LLMCallCompletedContext) -> Unit =
    { handleLlmCallCompleted(storage, eventsManager, it) }

/**
 * The lambda captures the frame list by reference, not a copy, so frames added by the
 * frame-received callback are visible to the completed callback.
 */
internal fun handleLLMStreamingStarting(
    storage: AIAgentStorage,
    eventsManager: AgentEventsListener,
    currentStreamFrames: MutableList<StreamFrame>,
): suspend (LLMStreamingStartingContext) -> Unit = { handleLlmStreamingStarting(storage, eventsManager, currentStreamFrames, it) }

/**
 * Also takes the EventHandlerConfig it is registered in, which installFeatures passes as
 * this@handleEvents.
 */
internal fun handleLLMStreamingCompleted(
    storage: AIAgentStorage,
    eventsManager: AgentEventsListener,
    eventHandlerConfig: EventHandlerConfig,
    currentStreamFrames: MutableList<StreamFrame>,
): suspend (LLMStreamingCompletedContext) -> Unit =
    { handleLlmStreamingCompleted(storage, eventsManager, eventHandlerConfig, currentStreamFrames, it) }

/**
 * Only the failure context is passed; this callback gets no frame list, storage or listener.
 */
internal fun handleLLMStreamingFailed(): suspend (LLMStreamingFailedContext) -> Unit = { onLlmStreamingFailed(it) }

/**
 * Here the context comes first, ahead of storage, listener and frame list.
 */
internal fun handleLLMStreamingFrameReceived(
    storage: AIAgentStorage,
    eventsManager: AgentEventsListener,
    currentStreamFrames: MutableList<StreamFrame>,
): suspend (LLMStreamingFrameReceivedContext) -> Unit = { onLlmStreamingFrameReceived(it, storage, eventsManager, currentStreamFrames) }

/**
 * The tool-call factories take the listener before storage, the reverse of the LLM-call factories.
 */
internal fun handleToolCallStarting(eventsManager: AgentEventsListener, storage: AIAgentStorage): suspend (ToolCallStartingContext) -> Unit =
    { onToolCallStartingHandler(it, eventsManager, storage) }

internal fun handleToolCallCompleted(eventsManager: AgentEventsListener, storage: AIAgentStorage): suspend (ToolCallCompletedContext) -> Unit =
    { onToolCallCompletedHandler(it, eventsManager, storage) }

internal fun handleToolCallFailed(eventsManager: AgentEventsListener, storage: AIAgentStorage): suspend (ToolCallFailedContext) -> Unit =
    { onToolCallFailedHandler(it, eventsManager, storage) }

internal fun handleToolValidationFailed(eventsManager: AgentEventsListener, storage: AIAgentStorage): suspend (ToolValidationFailedContext) -> Unit =
    KoogToolValidationFailedHandler(eventsManager, storage)
