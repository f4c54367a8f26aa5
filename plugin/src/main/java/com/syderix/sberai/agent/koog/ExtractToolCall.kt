/*
 * Turns text into a ToolCalls holding at most one tool call, decoded from the payload of the
 * router input read from the text.
 */
package com.syderix.sberai.agent.koog

import ai.koog.agents.core.dsl.extension.ToolCalls
import ai.koog.prompt.message.MessagePart

import kotlinx.serialization.json.Json

public fun extractToolCall(text: String): ToolCalls {
    // Text without router input yields an empty call list, not an error.
    val routerInput = text.toRouterInput() ?: return ToolCalls(emptyList())
    return ToolCalls(
        listOf(
            Json.decodeFromJsonElement(
                deserializer = MessagePart.Tool.Call.serializer(),
                element = routerInput.payload,
            ),
        ),
    )
}
