package com.syderix.sberai.agent.koog

import ai.koog.prompt.dsl.PromptBuilder
import ai.koog.prompt.message.Message
import ai.koog.prompt.message.MessagePart
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

private val logger = KotlinLogging.logger {}

/**
 * Encodes, decodes and replays stored Koog conversation history.
 *
 * [Message] is `@Serializable`, so a conversation round-trips through JSON with its assistant tool
 * calls and tool results intact, and is replayed verbatim into a [PromptBuilder].
 */
internal object KoogHistory {

    private val json = Json {
        // Keys in the stored JSON that Message does not declare are skipped instead of failing the
        // whole decode.
        ignoreUnknownKeys = true
        // Leave null-valued properties out of the encoded payload.
        explicitNulls = false
    }

    private val serializer = ListSerializer(Message.serializer())

    /** Serializes [messages] to a JSON string. */
    fun encode(messages: List<Message>): String = json.encodeToString(serializer, messages)

    /**
     * Decodes a stored history string. Returns null when it is blank, decodes to an empty list, or
     * cannot be decoded at all.
     */
    fun decode(text: String?): List<Message>? {
        if (text.isNullOrBlank()) return null
        // Any decode exception is logged and turned into null, so callers treat corrupt history
        // the same as missing history.
        return runCatching { json.decodeFromString(serializer, text) }
            .onFailure { logger.warn(it) { "Failed to decode stored koog history, falling back to rebuild" } }
            .getOrNull()
            ?.takeIf { it.isNotEmpty() }
    }

    /**
     * Replays [messages] into [builder] as prior conversation.
     *
     * Leading [Message.System] entries are dropped.
     *
     * Unless [keepUnansweredToolCalls] is true, every tool call with no matching
     * [ai.koog.prompt.message.MessagePart.Tool.Result] is closed with the result [resultLookup] returns
     * for its id, or with [INTERRUPTED_TOOL_RESULT] when the lookup returns null.
     */
    fun replay(
        builder: PromptBuilder,
        messages: List<Message>,
        keepUnansweredToolCalls: Boolean = false,
        resultLookup: (String) -> String? = { null },
    ) {
        // Only the leading run is removed; a System message after any other message stays in the
        // replayed history.
        val history = messages.dropWhile { it is Message.System }
        builder.messages(history)
        if (!keepUnansweredToolCalls) {
            // The synthetic results are appended after the whole history, in call order, so every
            // call with an id ends up answered.
            for (call in unansweredToolCalls(history)) {
                builder.toolResult(
                    tool = call.tool,
                    output = resultLookup(call.id ?: "") ?: INTERRUPTED_TOOL_RESULT,
                    id = call.id
                )
            }
        }
    }

    /**
     * Tool calls whose id has no matching [ai.koog.prompt.message.MessagePart.Tool.Result] anywhere in
     * [messages]. Calls without an id are ignored.
     */
    internal fun unansweredToolCalls(messages: List<Message>): List<MessagePart.Tool.Call> {
        // Position is ignored: a result anywhere in the list answers the call, and results without
        // an id answer nothing.
        val answeredIds = messages
            .flatMap { it.parts }
            .filterIsInstance<MessagePart.Tool.Result>()
            .mapNotNull { it.id }
            .toSet()
        // For calls a, b, c and a single result for a, this returns [b, c].
        return messages
            .filterIsInstance<Message.Assistant>()
            .flatMap { it.parts }
            .filterIsInstance<MessagePart.Tool.Call>()
            .filter { it.id != null && it.id !in answeredIds }
    }

    /** Result given to a tool call that was left unanswered. */
    const val INTERRUPTED_TOOL_RESULT = "Tool execution was interrupted."
}
