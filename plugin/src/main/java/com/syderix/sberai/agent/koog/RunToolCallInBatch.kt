package com.syderix.sberai.agent.koog

import ai.koog.agents.core.environment.ReceivedToolResult
import ai.koog.prompt.message.MessagePart

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import io.github.oshai.kotlinlogging.KotlinLogging

private val logger = KotlinLogging.logger {}

/**
 * Executes a single tool call for the parallel-tools branch and never throws.
 *
 * A failing call is logged and turned into an error [ReceivedToolResult] via [toFailureResult],
 * so the other calls of the same batch are not affected.
 *
 * Coroutine cancellation is re-thrown untouched.
 */
internal suspend fun CoroutineScope.runToolCallInBatch(
    executeTool: suspend (MessagePart.Tool.Call) -> ReceivedToolResult,
    toolCall: MessagePart.Tool.Call,
): ReceivedToolResult =
    try {
        executeTool(toolCall)
    } catch (e: CancellationException) {
        // Caught before Throwable so cancelling the scope stops this call instead of being
        // recorded as a failed tool result.
        throw e
    } catch (e: Throwable) {
        logger.warn(e) { "Tool call '${toolCall.tool}' (id: ${toolCall.id}) failed in a parallel batch" }
        // The error becomes this call's result, so the batch still gets one result per call.
        toolCall.toFailureResult(e)
    }
