package com.syderix.sberai.agent.koog.upstreamfix

import ai.koog.prompt.message.MessagePart
import ai.koog.prompt.streaming.StreamFrame

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

/** A streamed tool call whose parts are accumulated until the stream ends. */
internal class PendingToolCall(val index: Int?, initialId: String?, initialName: String) {
  /**
   * Stays null until a frame carrying an id arrives.
   */
  private var id: String? = initialId
  private var name: String = initialName
  private val arguments = StringBuilder()

  /**
   * Whether [frame] belongs to this call: it does unless both the frame and the call carry an
   * id and the ids differ.
   */
  fun accepts(frame: StreamFrame.ToolCallComplete): Boolean =
    frame.id == null || id == null || frame.id == id

  /**
   * Merge [frame] into the call: the first id and the first non-empty name are kept, the
   * content is appended to the arguments.
   */
  fun append(frame: StreamFrame.ToolCallComplete) {
    if (id == null) id = frame.id
    // Only the first non-empty name sticks. Later names are ignored.
    if (name.isEmpty() && frame.name.isNotEmpty()) name = frame.name
    // Parts are appended in arrival order, so the arguments parse as JSON only once every part is
    // in.
    arguments.append(frame.content)
  }

  /**
   * The call with the concatenated `arguments`, null when its name never arrived, the arguments
   * are not a JSON object, or they are blank while [streamFinished] is false.
   */
  fun toCallOrNull(streamFinished: Boolean): MessagePart.Tool.Call? {
    // A call without a name cannot be built. The caller counts it as incomplete.
    if (name.isEmpty()) return null
    val raw = arguments.toString()
    val parsed =
      when {
        /*
         * `{}""` is taken as a call without arguments.
         */
        raw == EMPTY_ARGS_QUIRK -> EMPTY_ARGS
        /*
         * An empty part after the call closed is a no-args call. When the stream was cut off, we
         * cannot tell it apart from a call whose arguments were never sent.
         */
        raw.isBlank() -> if (streamFinished) EMPTY_ARGS else return null
        else ->
          runCatching { Json.parseToJsonElement(raw).jsonObject }.getOrNull()
            ?: return null
      }
    // The id may still be null if no frame ever carried one.
    return MessagePart.Tool.Call(id, name, parsed)
  }

  /**
   * Only the argument length appears here. toString includes the argument text itself.
   */
  fun summary(): String = "${name.ifEmpty { "<unnamed>" }} (id=$id, ${arguments.length} chars)"

  override fun toString(): String = "name=$name, id=$id, arguments=${arguments}"
}
