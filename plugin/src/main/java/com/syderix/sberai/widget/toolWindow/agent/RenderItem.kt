// What the agent chat shows, in order: messages, subagent runs, compaction dividers and the compaction indicator.
package com.syderix.sberai.widget.toolWindow.agent

import com.fasterxml.jackson.databind.ObjectMapper
import com.syderix.sberai.agent.Message
import com.syderix.sberai.agent.SubagentFinishedToolCall
import com.syderix.sberai.agent.SubagentStartedToolCall

sealed class RenderItem {
    data class Single(val message: Message) : RenderItem()
    data class Subagent(val group: MessageGroup.SubagentGroup) : RenderItem()
    data object Separator : RenderItem()
    data object Compacting : RenderItem()
}

/** A user message stands alone; everything between two user messages forms one assistant group. */
sealed class RenderGroup {
    data class User(val item: RenderItem.Single) : RenderGroup()
    data class Assistant(val items: List<RenderItem>) : RenderGroup()
}

/** A message of the main agent, or the messages of one subagent run with its task and report. */
sealed class MessageGroup {
    data class Single(val message: Message) : MessageGroup()
    data class SubagentGroup(
        val id: String,
        val agentName: String,
        val task: String,
        val model: String?,
        val messages: List<Message>,
        val taskReport: String?,
    ) : MessageGroup()
}

/**
 * Groups the chat's messages: a message of a subagent (its subagentId set) joins the group of its run, started by the
 * main agent's system_subagent_start call and reported by the subagent's submit call; tool results get no group (-1).
 */
internal fun groupMessages(messages: List<Message>): GroupedMessages {
    val slots = LinkedHashMap<GroupSlot, MutableList<Message>>()
    val order = HashMap<GroupSlot, Int>()
    val index = messages.map { message ->
        val slot = when {
            message is Message.ToolMessage -> null
            message is Message.AssistantMessage && message.subagentId != null -> GroupSlot.Subagent(message.subagentId)
            message is Message.AssistantMessage && message.tool is SubagentStartedToolCall -> GroupSlot.Subagent(message.tool.id)
            else -> GroupSlot.Standalone(message)
        }
        slot?.let { slots.getOrPut(it) { mutableListOf() }.add(message); order.getOrPut(it) { order.size } } ?: -1
    }
    val groups = slots.map { (slot, list) ->
        if (slot is GroupSlot.Subagent) subagentGroup(slot.id, list) else MessageGroup.Single(list.first())
    }
    return GroupedMessages(groups, index)
}

private fun subagentGroup(id: String, messages: List<Message>): MessageGroup.SubagentGroup {
    val tools = messages.mapNotNull { (it as? Message.AssistantMessage)?.tool }
    val args = tools.filterIsInstance<SubagentStartedToolCall>().firstOrNull()?.arguments
        ?.let { runCatching { ObjectMapper().readTree(it) }.getOrNull() }
    fun arg(vararg names: String) = names.firstNotNullOfOrNull { args?.get(it)?.takeIf { n -> !n.isNull }?.asText() }
    return MessageGroup.SubagentGroup(
        id = id,
        agentName = arg("name", "agent_name", "subagent_type") ?: "subagent",
        task = arg("task", "prompt", "description") ?: "",
        model = arg("model"),
        messages = messages.filterNot { it is Message.AssistantMessage && it.tool is SubagentStartedToolCall },
        taskReport = tools.filterIsInstance<SubagentFinishedToolCall>().firstOrNull()?.arguments,
    )
}
