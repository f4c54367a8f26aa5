package com.syderix.sberai.agent.koog.upstreamfix

import ai.koog.prompt.message.Message
import ai.koog.prompt.message.MessagePart
import ai.koog.prompt.message.ResponseMetaInfo
import ai.koog.prompt.streaming.StreamFrame

import com.syderix.sberai.agent.koog.IncompleteToolCallException

import io.github.oshai.kotlinlogging.KotlinLogging

import kotlinx.serialization.json.JsonObject

/**
 * Assembles the streamed [StreamFrame]s into a [Message.Assistant].
 *
 * A stream that ends inside a tool call throws [IncompleteToolCallException] instead of
 * returning parts.
 *
 * Reasoning and text parts come in stream order, followed by the tool calls folded by
 * [PendingToolCall], sorted by index with missing indices last. Finish reason and meta info
 * are taken from the last `End` frame.
 */
public fun Iterable<StreamFrame>.toMessageResponse(): Message.Assistant {
  var end: StreamFrame.End? = null
  val parts = mutableListOf<MessagePart.ResponsePart>()
  // Holds the latest call per index. A frame with a different id starts a new call that replaces
  // the old one here.
  val open = linkedMapOf<Int?, PendingToolCall>()
  // Every call that was started, in creation order, including those displaced from open.
  val calls = mutableListOf<PendingToolCall>()

  forEach { frame ->
    when (frame) {
      is StreamFrame.ReasoningComplete ->
        parts += MessagePart.Reasoning(frame.content, frame.summary, frame.encrypted, frame.id)

      is StreamFrame.TextComplete -> parts += MessagePart.Text(frame.text)

      is StreamFrame.ToolCallComplete ->
        (open[frame.index]?.takeIf { it.accepts(frame) }
            ?: frame.takeUnless(::opensNothing)?.let {
              // Reached when no call is open for the index or the open one rejects the frame's id.
              // A frame that opensNothing is dropped.
              PendingToolCall(it.index, it.id, it.name).also { call ->
                open[it.index] = call
                calls += call
              }
            })
          ?.append(frame)

      is StreamFrame.End -> end = frame
      else -> Unit
    }
  }
  // Without an End frame this is null, so blank arguments count as incomplete.
  val finishReason = end?.finishReason
  val incomplete = mutableListOf<PendingToolCall>()
  // The sort is stable, so calls sharing an index keep their arrival order.
  calls
    .sortedWith(compareBy(nullsLast()) { it.index })
    .forEach { call ->
      val part = call.toCallOrNull(finishReason in COMPLETE_FINISH_REASONS)
      if (part == null) incomplete += call else parts += part
    }
  if (incomplete.isNotEmpty()) {
    // The log shows full arguments. The exception message carries only summaries.
    incomplete.forEach { logger.warn { "Streamed tool call never completed: $it" } }
    // The flag is true only for finish reason "length".
    throw IncompleteToolCallException(
      "The streamed answer ended inside a tool call: ${incomplete.joinToString { it.summary() }}",
      finishReason == FINISH_REASON_LENGTH,
    )
  }
  // Meta info falls back to Empty when no End frame arrived.
  return Message.Assistant(parts, end?.metaInfo ?: ResponseMetaInfo.Empty, finishReason)
}

/** A frame with no id, no name and no content cannot start a call. */
private fun opensNothing(frame: StreamFrame.ToolCallComplete) =
  frame.id == null && frame.name.isEmpty() && frame.content.isEmpty()

/** Raw arguments that stand for a call without arguments. */
internal const val EMPTY_ARGS_QUIRK = "{}\"\""

/** Finish reason of an answer cut off by the token limit. */
private const val FINISH_REASON_LENGTH = "length"

/** Finish reasons after which blank tool call arguments count as complete. */
private val COMPLETE_FINISH_REASONS = setOf("stop", "tool_calls")

internal val EMPTY_ARGS = JsonObject(emptyMap())

private val logger = KotlinLogging.logger {}
