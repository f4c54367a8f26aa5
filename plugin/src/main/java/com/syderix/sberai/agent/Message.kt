/*
 * Defines the message types of an agent conversation: assistant replies, user turns, and the
 * outcomes of tool calls. Jackson reads and writes them through the "_type" property, using the
 * names given in the subtype list. Each tool outcome carries the id of the call it answers and a
 * text that is fixed at construction, mostly built with ResponsePrompts. User messages keep the
 * typed text apart from a derived text that adds attached files, a skill and a reminder.
 */
package com.syderix.sberai.agent

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo
import com.syderix.sberai.agent.prompt.ResponsePrompts
import com.syderix.sberai.client.chat.model.Reaction
import com.syderix.sberai.skills.service.ResolvedSkillCommand
import com.syderix.sberai.widget.toolWindow.chat.model.ChatMode
import java.util.UUID

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "_type")
@JsonSubTypes(
    JsonSubTypes.Type(Message.AssistantMessage::class, name = "assistant"),
    JsonSubTypes.Type(Message.UserMessage::class, name = "user"),
    JsonSubTypes.Type(Message.UserFeedback::class, name = "userFeedback"),
    JsonSubTypes.Type(Message.ToolResult::class, name = "toolResult"),
    JsonSubTypes.Type(Message.ImageToolResult::class, name = "imageToolResult"),
    JsonSubTypes.Type(Message.FileEditResult::class, name = "fileEditResult"),
    JsonSubTypes.Type(Message.ToolError::class, name = "toolError"),
    JsonSubTypes.Type(Message.DiffError::class, name = "diffError"),
    JsonSubTypes.Type(Message.NonUniqueSearchError::class, name = "nonUniqueSearchError"),
    JsonSubTypes.Type(Message.ToolRejected::class, name = "toolRejected"),
)
sealed interface Message {
    /**
     * The id defaults to a fresh random UUID for each new instance, while copy() keeps the
     * existing id unless one is passed.
     */
    data class AssistantMessage(
        val content: String = "",
        val reasoning: String? = null,
        val reasoningFromTags: Boolean = false,
        val reasoningOpenedImplicitly: Boolean = false,
        val reasoningFinished: Boolean = true,
        val tool: ToolCall? = null,
        val toolCallId: String? = null,
        val toolCallName: String? = null,
        val toolCallArguments: String? = null,
        val responseId: String? = null,
        val hidden: Boolean = false,
        val subagentId: String? = null,
        val id: String = UUID.randomUUID().toString(),
        val reaction: Reaction = Reaction.NONE,
    ): Message {
        /** True when this message has actual text/reasoning so it's worth showing in the conversation. */
        @JsonIgnore
        fun hasDisplayableText(): Boolean = content.isNotEmpty() || !reasoning.isNullOrEmpty() || reasoningFromTags

        /** A message with no text, no reasoning and no tool call carries no information. */
        @JsonIgnore
        fun isEmpty(): Boolean = !hasDisplayableText() && tool == null
    }

    /**
     * The text is computed once, in the subclass constructor call, from that subclass's own
     * fields, and toolCallId is open so each data class can declare it as its own property.
     */
    sealed class ToolMessage(open val toolCallId: String, val text: String) : Message

    /**
     * The raw and derived texts are kept apart so the derived text can be rebuilt from the stored
     * fields.
     */
    sealed class AbstractUserMessage : Message {
        abstract val rawText: String

        abstract val text: String
        abstract val files: List<ContextFileState>
    }

    data class UserMessage(
        override val rawText: String,
        override val files: List<ContextFileState> = emptyList(),
        val id: String = "",
        val chatMode: ChatMode? = null,
        val systemReminder: String? = null,
        val isFeedback: Boolean = false,
        val skill: ResolvedSkillCommand? = null,
        val instructedPlanMode: PlanModeInstruction? = null,
    ) : AbstractUserMessage() {
        /**
         * Because of JsonIgnore the text is not written out, and it is rebuilt by this initializer
         * whenever a UserMessage is constructed, including on deserialization. Parts are joined in
         * a fixed order: message with files, then skill, then reminder. For example, rawText
         * "fix", no skill and systemReminder "R" gives the formatted message followed by "\n\n"
         * and "R".
         */
        @get:JsonIgnore
        override val text: String = buildString {
            val message = rawText
            // Feedback is first wrapped as a tool denial, and only then are the files added, so
            // the file list comes after the denial wording.
            if (isFeedback) {
                append(ResponsePrompts.formatMessageWithFiles(ResponsePrompts.toolDeniedWithFeedback(message), files))
            } else {
                append(ResponsePrompts.formatMessageWithFiles(message, files))
            }
            // The skill is formatted with the flag true and placed after a blank line.
            if (skill != null) {
                append("\n\n")
                append(ResponsePrompts.formatSkill(skill, true))
            }
            systemReminder?.let { append("\n\n"); append(it) }
        }
    }

    @Deprecated(message = "Use UserMessage instead")
    data class UserFeedback(
        override val rawText: String,
        override val files: List<ContextFileState> = emptyList(),
    ) : AbstractUserMessage() {
        /**
         * The derived text of this type is always empty, so only rawText and files carry content.
         */
        @get:JsonIgnore
        override val text: String = ""
    }

    data class ToolResult(override val toolCallId: String, val toolName: String, val toolInput: String, val result: String)
        : ToolMessage(toolCallId, ResponsePrompts.toolCallResult(toolName, toolInput, result))

    /**
     * The text only names the tool: a toolName of "grep" gives "grep has been executed\n".
     */
    data class SystemToolResult(override val toolCallId: String, val toolName: String)
        : ToolMessage(toolCallId, "$toolName has been executed\n")

    /**
     * The note becomes the text, while the image path and tool input are kept only as fields.
     */
    data class ImageToolResult(
        override val toolCallId: String,
        val toolName: String,
        val toolInput: String,
        val imageFilePath: String,
        val note: String,
    ) : ToolMessage(toolCallId, note)

    /**
     * isNewFile chooses between the write and edit wording, and finalContent is not part of the
     * text.
     */
    data class FileEditResult(
        override val toolCallId: String,
        val path: String,
        val finalContent: String,
        val isNewFile: Boolean = false,
    ) : ToolMessage(
        toolCallId,
        if (isNewFile) ResponsePrompts.fileWrite(path) else ResponsePrompts.fileEdit(path),
    )

    data class ToolError(override val toolCallId: String, val errorMessage: String) : ToolMessage(toolCallId, ResponsePrompts.toolError(errorMessage))
    data class DiffError(override val toolCallId: String, val path: String, val searchString: String) :
            ToolMessage(toolCallId, ResponsePrompts.diffSearchNotFoundError(path, searchString))

    /**
     * The occurrence count is passed into the error text along with the path and search string.
     */
    data class NonUniqueSearchError(
        override val toolCallId: String,
        val path: String,
        val searchString: String,
        val occurrences: Int,
    ) :
            ToolMessage(toolCallId, ResponsePrompts.nonUniqueSearchError(path, searchString, occurrences))

    /**
     * A fixed text tells the model that the call did not run and must not be retried.
     */
    data class ToolRejected(override val toolCallId: String) : ToolMessage(
        toolCallId,
        "The user denied this tool call. It was NOT executed. Do NOT retry it with the same or similar arguments. Stop and wait for instructions from the user, or follow their feedback if provided."
    )

    data class PlanModeToolBlocked(override val toolCallId: String) : ToolMessage(
        toolCallId,
        "<system-reminder>You are in Plan mode. Only readonly tools are allowed: read_file, grep_search, glob, list_directory, semantic_search, ask_user_question. Write/edit tools are ONLY allowed for the plan file. Do NOT attempt to use write/execute tools on any other files.</system-reminder>"
    )
}
