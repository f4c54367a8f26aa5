/*
 * The sealed base of every tool call kept in the chat state, stored polymorphically by Jackson. A
 * subclass that is missing from @JsonSubTypes cannot be read back. Subclasses hold immutable
 * fields, and withStatus and withError hand back an updated call instead of changing the receiver.
 * KoogAgent stores the latest version of each call by id and sends every new version to its
 * listener.
 */
package com.syderix.sberai.agent

import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo
import com.syderix.sberai.agent.services.ToolCallException

/**
 * A tool call the agent made, as kept in the chat state. Stored under its class name in "_type",
 * so renaming a subclass stops saved chats from being read.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "_type")
@JsonSubTypes(
    JsonSubTypes.Type(EditFileToolCall::class), JsonSubTypes.Type(MultiEditFileToolCall::class),
    JsonSubTypes.Type(WriteFileToolCall::class), JsonSubTypes.Type(ExecuteCommandToolCall::class),
    JsonSubTypes.Type(EnterPlanModeToolCall::class), JsonSubTypes.Type(ExitPlanModeToolCall::class),
    JsonSubTypes.Type(FinalAnswerToolCall::class), JsonSubTypes.Type(GlobToolCall::class),
    JsonSubTypes.Type(ListFilesToolCall::class), JsonSubTypes.Type(McpToolCall::class),
    JsonSubTypes.Type(QuestionToolCall::class), JsonSubTypes.Type(ReadFileToolCall::class),
    JsonSubTypes.Type(SearchFilesToolCall::class), JsonSubTypes.Type(SemanticSearchToolCall::class),
    JsonSubTypes.Type(SkillToolCall::class), JsonSubTypes.Type(TodoWriteToolCall::class),
    JsonSubTypes.Type(UpdatePlanToolCall::class), JsonSubTypes.Type(ReflectToolCall::class),
    JsonSubTypes.Type(SubagentStartedToolCall::class), JsonSubTypes.Type(SubagentFinishedToolCall::class),
)
sealed class ToolCall {
    /**
     * This key matches the successive versions of one call; KoogAgent's calls map and the approval
     * queue both look calls up by it.
     */
    abstract val id: String
    abstract val status: ToolCallStatus
    abstract val result: Any?
    abstract val errorMessage: String?
    abstract val errorDisplayMessage: String?
    abstract val toolName: String
    /**
     * In the subclasses shown here, this is the same as toolName.
     */
    abstract val toolDisplayName: String

    /**
     * Subclasses return a copy that differs only in status; SystemToolCall returns itself
     * unchanged.
     */
    abstract fun withStatus(status: ToolCallStatus): ToolCall

    /**
     * This copies the exception's message and display message into the call but leaves its status
     * alone, so the caller sets FAILED separately.
     */
    abstract fun withError(error: ToolCallException): ToolCall
}
