/*
 * Holds the state of one agent chat, with every field a val except updatedAt, which touch()
 * refreshes in place. The tool-call queries only look at tool calls carried by assistant messages,
 * and the search helpers scan from newest to oldest. deriveLastInstructedPlanMode and
 * toChatListItemState reduce the message list and error to a single plan-mode choice and a
 * chat-list status.
 */
package com.syderix.sberai.agent

import com.syderix.sberai.agent.settings.ui.AutoApproveEntry
import com.syderix.sberai.util.Slug
import com.syderix.sberai.widget.toolWindow.chat.list.ChatListItemState
import com.syderix.sberai.widget.toolWindow.chat.state.TokenUsage
import java.util.UUID

data class AgentChatState(
    val id: UUID = UUID.randomUUID(),
    val chatName: String? = null,
    val messages: List<Message> = emptyList(),
    val error: ErrorInfo? = null,
    var updatedAt: Long = System.currentTimeMillis(),
    val revertedFromMessageId: String? = null,
    val planMode: Boolean = false,
    val planFileName: String = "${System.currentTimeMillis()}-${Slug.create()}.plan.md",
    val compactions: List<CompactionPoint> = emptyList(),
    val lastTokenUsage: TokenUsage? = null,
    val hasUnreadMessages: Boolean = false,
    val askMode: Boolean = false,
    val hasChatNameEditedByUser: Boolean = false,
    val autoApprovedReads: List<AutoApproveEntry.Read> = emptyList(),
    val autoApprovedCommands: List<AutoApproveEntry.Execute> = emptyList(),
    val autoApprovedMcpTools: List<AutoApproveEntry.Mcp> = emptyList(),
    // Queued user messages
    val queuedMessages: List<QueuedMessage> = emptyList(),
    val queuePaused: Boolean = false,
    val queuePausedByInterrupt: Boolean = false,
    // Conversation history stored as a JSON string.
    val historyJson: String? = null,
) {
    /**
     * Only the newest message counts: if it is a user message or its tool is final, this is null
     * even when an older call is unfinished.
     */
    val activeToolCall: ToolCall?
        get() = (messages.lastOrNull() as? Message.AssistantMessage)?.tool?.takeIf { !it.status.isFinalStatus }

    /**
     * A matching id whose call has reached a final status is skipped, so the result is null.
     */
    fun findToolCall(toolCallId: String): ToolCall? = (messages.asReversed().asSequence()
        .mapNotNull { (it as? Message.AssistantMessage)?.tool }
        .find { it.id == toolCallId && !it.status.isFinalStatus })

    fun findAwaitingApprovalToolCall(): ToolCall? = (messages.asReversed().asSequence()
        .mapNotNull { (it as? Message.AssistantMessage)?.tool }
        .find { it.status == ToolCallStatus.AWAITING_APPROVAL })

    fun touch() {
        // Mutates this instance; copies made with copy() before the call keep the old timestamp.
        this.updatedAt = System.currentTimeMillis()
    }

    fun isEmpty(): Boolean {
        return messages.isEmpty() && error == null
    }

    fun isAwaitingApproval(): Boolean = findAwaitingApprovalToolCall() != null

    fun isBusy(): Boolean {
        // Unlike activeToolCall, this checks every message, so a RUNNING call in an older message
        // still makes the chat busy.
        return messages.any { (it as? Message.AssistantMessage)?.tool?.status == ToolCallStatus.RUNNING }
    }

    fun deriveLastInstructedPlanMode(): PlanModeInstruction? {
        // The first decisive message from the newest end wins: a user message asking for PLAN
        // followed by a successful ExitPlanModeToolCall yields CODE.
        for (msg in messages.asReversed()) {
            when (msg) {
                is Message.AssistantMessage -> {
                    val tool = msg.tool
                    if (tool != null && tool.status == ToolCallStatus.SUCCESS) { when (tool) {
                        is EnterPlanModeToolCall -> return PlanModeInstruction.PLAN
                        is ExitPlanModeToolCall -> return PlanModeInstruction.CODE
                        else -> {}
                    } }
                }
                is Message.UserMessage -> if (msg.instructedPlanMode != null) return msg.instructedPlanMode
                else -> continue
            }
        }
        return null
    }

    /**
     * Derive current ChatListItemState based on chat status.
     * @param requestInProgress optional flag for ongoing request to render THINKING state
     */
    fun toChatListItemState(requestInProgress: Boolean = false): ChatListItemState = when {
        (requestInProgress || isBusy()) && !isAwaitingApproval() -> ChatListItemState.THINKING
        // Error outranks approval, and approval outranks busy: with requestInProgress true, an
        // awaiting call and no error, the first branch fails and AWAITS is returned.
        error != null -> ChatListItemState.ERROR
        isAwaitingApproval() -> ChatListItemState.AWAITS
        else -> ChatListItemState.READY
    }
}
