package com.syderix.sberai.widget.toolWindow.agent

import com.syderix.sberai.agent.AgentChatState
import com.syderix.sberai.agent.Message
import com.syderix.sberai.agent.TodoWriteToolCall
import com.syderix.sberai.widget.toolWindow.agent.component.message.AssistantMessageGroupComponent
import com.syderix.sberai.widget.toolWindow.agent.component.message.UserMessageComponent
import com.syderix.sberai.widget.toolWindow.chat.util.removeAndDispose
import java.util.UUID
import javax.swing.JComponent
import javax.swing.JPanel

internal fun filterTodoWriteToolCalls(renderItems: List<RenderItem>): List<RenderItem> =
    renderItems.filterIndexed { index, item ->
        if (item !is RenderItem.Single) return@filterIndexed true
        val tool =
            (item.message as? Message.AssistantMessage)?.tool as? TodoWriteToolCall
                ?: return@filterIndexed true
        val superseded =
            renderItems.drop(index + 1).any { nextItem ->
                val next =
                    ((nextItem as? RenderItem.Single)?.message as? Message.AssistantMessage)?.tool
                        as? TodoWriteToolCall
                next != null && next.todos.size == tool.todos.size
            }
        !superseded
    }

internal fun MessageGroup.toRenderItem(): RenderItem =
    when (this) {
        is MessageGroup.Single -> RenderItem.Single(message)
        is MessageGroup.SubagentGroup -> RenderItem.Subagent(this)
    }

/**
 * Each user message becomes its own group, and every run of other items, subagent items included,
 * becomes one Assistant group; [U, A, A, U, A] yields User, Assistant(2), User, Assistant(1).
 */
private fun toRenderGroups(items: Collection<RenderItem>): List<RenderGroup> {
    val result = mutableListOf<RenderGroup>()
    val assistantBatch = mutableListOf<RenderItem>()

    fun flushAssistant() {
        if (assistantBatch.isNotEmpty()) {
            result.add(RenderGroup.Assistant(assistantBatch.toList()))
            assistantBatch.clear()
        }
    }

    for (item in items) {
        if (item is RenderItem.Single && item.message is Message.AbstractUserMessage) {
            flushAssistant()
            result.add(RenderGroup.User(item))
        } else {
            assistantBatch.add(item)
        }
    }
    // Emits the trailing batch, which has no following user message to trigger a flush.
    flushAssistant()

    return result
}

/**
 * Child i of the panel represents group i; the result reports whether any component was added,
 * replaced, removed or had its items changed.
 */
internal fun syncMessageComponents(
    panel: JPanel,
    renderItems: List<RenderItem>,
    hasError: Boolean,
    createUserComponent: (Message) -> JComponent,
    createAssistantGroup: () -> AssistantMessageGroupComponent,
): Boolean {
    var needUpdate = false
    val renderGroups = toRenderGroups(renderItems)

    renderGroups.forEachIndexed { index, group ->
        val existingComponent = panel.components.getOrNull(index)

        when (group) {
            is RenderGroup.User -> {
                val canReuse =
                    with(existingComponent) {
                        // A user component is reused only when its messageId equals the id of the
                        // group's UserMessage.
                        this is UserMessageComponent && messageId == (group.item.message as? Message.UserMessage)?.id
                    }

                if (!canReuse) {
                    if (existingComponent != null) {
                        // Replacement happens at the same index so that later positions stay
                        // aligned with their groups.
                        panel.removeAndDispose(index)
                    }
                    panel.add(createUserComponent(group.item.message), index)
                    needUpdate = true
                }
            }

            is RenderGroup.Assistant -> {
                // Any existing assistant component is reused whatever it shows, because
                // updateItems reconciles its content.
                val assistantGroup =
                    if (existingComponent is AssistantMessageGroupComponent) {
                        existingComponent
                    } else {
                        if (existingComponent != null) {
                            panel.removeAndDispose(index)
                        }
                        createAssistantGroup().also {
                            panel.add(it, index)
                            needUpdate = true
                        }
                    }

                val isLastGroup = index + 1 == renderGroups.size

                if (
                    assistantGroup.updateItems(
                        group.items,
                        failed = hasError && isLastGroup,
                    )
                ) {
                    needUpdate = true
                }
            }
        }
    }

    // Removes components left over when there are fewer groups than before, always taking the last
    // one.
    while (panel.componentCount > renderGroups.size) {
        panel.removeAndDispose(panel.componentCount - 1)
        needUpdate = true
    }

    return needUpdate
}

/**
 * Returns a copy with a new id that keeps messages up to and including the first assistant message
 * with this id, clears history, queue and token usage, and returns null when no such message
 * exists.
 */
internal fun AgentChatState.fork(lastMessageId: String): AgentChatState? {
    val targetIndex = messages.indexOfFirst { it is Message.AssistantMessage && it.id == lastMessageId }
    return if (targetIndex >= 0) {
        copy(
            id = UUID.randomUUID(),
            historyJson = null,
            messages = messages.take(targetIndex + 1),
            queuedMessages = emptyList(),
            lastTokenUsage = null,
        )
    } else {
        null
    }
}
