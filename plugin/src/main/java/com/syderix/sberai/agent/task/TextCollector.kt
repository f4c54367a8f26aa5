package com.syderix.sberai.agent.task

import ai.koog.prompt.message.Message
import ai.koog.prompt.streaming.StreamFrame
import ai.koog.serialization.JSONElement
import ai.koog.serialization.JSONObject
import com.syderix.sberai.agent.AgentEventsListener
import com.syderix.sberai.agent.AgentStorage
import com.syderix.sberai.agent.koog.ThinkTagStreamParser

/**
 * Collects streamed answer text, passes it through [ThinkTagStreamParser]
 * so `<think></think>` reasoning is not mistaken for the final answer, exposes the filtered result,
 * and optionally forwards it to an output sink.
 */
class TextCollector(private val output: AgentTaskOutput?) : AgentEventsListener {

    private val parser = ThinkTagStreamParser()
    private val content = StringBuilder()
    /**
     * After the first delta, TextComplete frames are ignored so the same text is not appended
     * twice.
     */
    private var sawTextDelta = false
    /**
     * Both an End frame and finish() flush the parser. This flag keeps finish() from flushing
     * again after End.
     */
    private var finished = false

    /** The collected answer text with any remaining parser output flushed. */
    fun finish(): String {
        if (!finished) {
            finished = true
            content.append(parser.finish().content)
        }
        return content.toString()
    }

    override suspend fun onLLMStreamingFrameReceived(frame: StreamFrame) {
        when (frame) {
            is StreamFrame.TextDelta -> {
                sawTextDelta = true
                emit(parser.accept(frame.text))
            }
            // Only use complete-text frames if no delta was seen.
            is StreamFrame.TextComplete -> if (!sawTextDelta) emit(parser.accept(frame.text))
            is StreamFrame.End -> {
                finished = true
                emit(parser.finish())
            }
            else -> {}
        }
    }

    /**
     * Content is rebuilt here and not in the parser, so the sink always gets the full text plus
     * the latest piece.
     */
    private suspend fun emit(parsed: ThinkTagStreamParser.Output) {
        when {
            // Text collected so far was reasoning: discard it and keep only the new content.
            parsed.contentWasReasoning -> content.clear()
            // A reset is still forwarded when its new content is empty, so the sink sees the
            // cleared text. Other empty output is dropped.
            parsed.content.isEmpty() -> return
        }
        content.append(parsed.content)
        output?.onText(content.toString(), parsed.content)
    }

    // Lifecycle callbacks that don't carry answer-text deltas — left as no-ops.
    override suspend fun onLLMCallStarting(agentId: String) {}
    override suspend fun onLLMCallCompleted(runId: String, eventId: String, response: Message.Assistant?) {}
    override suspend fun onAgentCompleted(agentId: String) {}
    override suspend fun onAgentExecutionFailed(agentId: String) {}
    override suspend fun onToolCallStarting(
        storage: AgentStorage,
        eventId: String,
        runId: String,
        toolCallId: String?,
        toolName: String,
        toolArgs: JSONObject,
        agentId: String
    ) {}

    override suspend fun onToolCallCompleted(
        storage: AgentStorage,
        eventId: String,
        runId: String,
        toolCallId: String?,
        toolName: String,
        toolArgs: JSONObject,
        toolResult: JSONElement?
    ) {}

    override suspend fun onToolCallFailed(
        storage: AgentStorage,
        eventId: String,
        runId: String,
        toolCallId: String?,
        toolName: String,
        toolArgs: JSONObject,
        message: String
    ) {}
}
