/*
 * Shows one group of chat messages as a vertical stack of child components, with a shared toolbar
 * below it. updateItems matches the stack against a list of render items by position. It keeps or
 * updates a child when its kind and id fit, replaces it otherwise, trims leftover children, and
 * reports whether the structure changed. The toolbar works on the AssistantMessageComponent
 * instances under the stack: reactions and forks go to the injected ToolbarController, while diff
 * and copy are handled here and logged to telemetry. Alpha and font size set on the group are
 * passed down to the children.
 */
package com.syderix.sberai.widget.toolWindow.agent.component.message

import com.intellij.openapi.project.Project
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import com.syderix.sberai.agent.Message
import com.syderix.sberai.client.chat.model.CodeFragment
import com.syderix.sberai.client.chat.model.Reaction
import com.syderix.sberai.service.logging.model.telemetry.ChatTelemetry
import com.syderix.sberai.util.LanguageFileTypeQualifier
import com.syderix.sberai.widget.common.GrayablePanel
import com.syderix.sberai.widget.toolWindow.agent.RenderItem
import com.syderix.sberai.widget.toolWindow.agent.UIUtils
import com.syderix.sberai.widget.toolWindow.agent.component.CompactingIndicatorComponent
import com.syderix.sberai.widget.toolWindow.agent.component.CompactionSeparatorComponent
import com.syderix.sberai.widget.toolWindow.chat.HasFont
import com.syderix.sberai.widget.toolWindow.chat.MessageToolbar
import com.syderix.sberai.widget.toolWindow.chat.util.ChatUtils
import com.syderix.sberai.widget.toolWindow.chat.util.CodeDiffContent
import com.syderix.sberai.widget.toolWindow.chat.util.DiffUtils
import com.syderix.sberai.widget.toolWindow.chat.util.removeAndDispose

import java.awt.BorderLayout

import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.border.EmptyBorder

/**
 * factory builds the child component for a Single render item, both for new positions and for
 * replacements.
 */
class AssistantMessageGroupComponent(
    private val project: Project,
    private val factory: (Message) -> JComponent,
    private val controller: ToolbarController,
) : GrayablePanel(BorderLayout()), HasFont {

    /**
     * Callbacks for toolbar actions that this group hands to its owner instead of handling itself.
     */
    interface ToolbarController {
        fun onToggle(ids: Collection<String>, oldValue: Reaction, newValue: Reaction)
        fun forkChat(lastMessageId: String)
    }

    /**
     * Its children stay index-aligned with the items list last passed to updateItems; the
     * reconciliation below depends on that.
     */
    private val messagesPanel = JPanel().apply {
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        background = UIUtils.panelBackground
        border = EmptyBorder(JBUI.insets(4, 0, 0, 0))
    }

    private val toolbar = MessageToolbar(object : MessageToolbar.Controller {
        override fun onToggle(oldValue: Reaction, newValue: Reaction) {
            // A reaction is applied to every assistant message in the group, not just the last
            // one, so the owner receives all their ids.
            controller.onToggle(findAllAssistantMessageComponents().map { it.messageId }, oldValue, newValue)
        }

        override fun showDiff() {
            val comps = findAllAssistantMessageComponents()
            // Each assistant message is paired with its code fragments, and a fragment is kept
            // only if its original snippet resolves. Messages left with no diffs are dropped, one
            // telemetry event fires per remaining message, and then all diffs are flattened into
            // one list. Example: message A has two resolvable fragments and message B has none, so
            // one event fires for A and two diffs are shown.
            DiffUtils.showDiffs(
                project = project,
                diffContents = comps.map { it.messageId to it.collectFragments().filterIsInstance<CodeFragment>() }
                    .map {
                        it.first to it.second.mapNotNull { fragment ->
                            fragment.getOriginalSnippet(project)?.let { originalSnippet ->
                                CodeDiffContent(
                                    originalCodeSnippet = originalSnippet,
                                    newCode = fragment.content,
                                    fileType = LanguageFileTypeQualifier
                                        .fileTypeByLanguageOrCode(fragment.content, fragment.language),
                                )
                            }
                        }
                    }.filter { it.second.isNotEmpty() }
                    .apply {
                        if (isNotEmpty()) {
                            forEach { ChatTelemetry.fireShowDiff(it.first) }
                        }
                    }.flatMap { it.second }
            )
        }

        override fun copy() {
            // Messages with empty content are skipped, so they add no blank lines to the copied
            // text and fire no telemetry.
            val comps = findAllAssistantMessageComponents().map { it.message }
                .filter { it.content.isNotEmpty() }
            // If every message is empty, nothing is copied and nothing is logged.
            if (comps.isNotEmpty()) {
                ChatUtils.copyToClipboard(comps.joinToString("\n") { it.content })
                comps.forEach { message ->
                    ChatTelemetry.fireCopiedToClipboard(message.id, message.content)
                }
            }
        }

        override fun forkChat() {
            // Unlike the other actions, this looks only at direct children, so the fork point is
            // the last top-level assistant message; with none, nothing happens.
            messagesPanel.components
                .filterIsInstance<AssistantMessageComponent>()
                .lastOrNull()
                ?.let {
                    controller.forkChat(it.messageId)
                }
        }
    }).apply {
        // Stays hidden until the first updateItems call decides whether it can be shown.
        isVisible = false
    }

    init {
        background = UIUtils.panelBackground
        add(messagesPanel, BorderLayout.CENTER)
        add(toolbar, BorderLayout.SOUTH)
    }

    /**
     * Updates child components for each render item.
     * Returns true if structure changed (components added/removed).
     */
    fun updateItems(items: List<RenderItem>, failed: Boolean): Boolean {
        // Set only when children are added, replaced or removed; updating a child in place leaves
        // it false.
        var needUpdate = false

        // Matching is purely by position. Example: items [Separator, Single(a1)] against children
        // [Separator, Assistant(a0)] keeps the separator and replaces the second child because the
        // ids differ.
        items.forEachIndexed { index, item ->
            val existingComponent = messagesPanel.components.getOrNull(index)

            when (item) {
                is RenderItem.Separator -> {
                    // Separators and compacting indicators carry no data, so an existing child of
                    // the same type is kept untouched.
                    if (existingComponent !is CompactionSeparatorComponent) {
                        if (existingComponent != null) {
                            messagesPanel.removeAndDispose(index)
                        }
                        // Inserting at index pushes the old child's successors down; any surplus
                        // left at the end is trimmed after the loop.
                        messagesPanel.add(CompactionSeparatorComponent(), index)
                        needUpdate = true
                    }
                }

                is RenderItem.Compacting -> {
                    if (existingComponent !is CompactingIndicatorComponent) {
                        if (existingComponent != null) {
                            messagesPanel.removeAndDispose(index)
                        }
                        messagesPanel.add(CompactingIndicatorComponent(), index)
                        needUpdate = true
                    }
                }

                is RenderItem.Single -> {
                    val message = item.message
                    when {
                        // Items are visited in order, so a missing child here is always at index
                        // == componentCount, and the add appends.
                        existingComponent == null -> {
                            messagesPanel.add(factory(message), index)
                            needUpdate = true
                        }

                        existingComponent is AssistantMessageComponent
                                && message is Message.AssistantMessage -> {
                            // Same id means the same message whose content may have grown, so the
                            // component is updated in place rather than rebuilt.
                            if (existingComponent.messageId == message.id) {
                                existingComponent.updateMessage(message)
                            } else {
                                messagesPanel.removeAndDispose(index)
                                messagesPanel.add(factory(message), index)
                                needUpdate = true
                            }
                        }

                        existingComponent is UserMessageComponent
                                && message is Message.AbstractUserMessage -> {
                            // only UserMessage carries an id; other user messages compare as null
                            val newId = (message as? Message.UserMessage)?.id
                            // When the ids match, the existing user component is kept as is and
                            // not updated. Two non-UserMessage user messages both compare as null,
                            // so one is never replaced by the other.
                            if (existingComponent.messageId != newId) {
                                messagesPanel.removeAndDispose(index)
                                messagesPanel.add(factory(message), index)
                                needUpdate = true
                            }
                        }

                        else -> {
                            // The kinds differ, for example an assistant component where a user
                            // message now sits, so the child is rebuilt from the factory.
                            messagesPanel.removeAndDispose(index)
                            messagesPanel.add(factory(message), index)
                            needUpdate = true
                        }
                    }
                }

                is RenderItem.Subagent -> {
                    val group = item.group
                    when {
                        existingComponent is SubagentMessagesComponent -> {
                            // An existing subagent child is reused whatever its agentName, task or
                            // model; only its messages, report and failed state are refreshed.
                            existingComponent.updateMessages(
                                messages = group.messages,
                                taskReport = group.taskReport,
                                failed = failed
                            )
                        }

                        else -> {
                            // A wrong-kind child is disposed before the subagent component takes
                            // its slot.
                            existingComponent?.let { messagesPanel.removeAndDispose(index) }
                            val newComponent = SubagentMessagesComponent(
                                agentName = group.agentName,
                                task = group.task,
                                model = group.model,
                                project = project,
                            )
                            // Filled in before insertion, so it never appears empty in the panel.
                            newComponent.updateMessages(
                                messages = group.messages,
                                taskReport = group.taskReport,
                                failed = failed
                            )
                            messagesPanel.add(newComponent, index)
                            needUpdate = true
                        }
                    }
                }
            }
        }

        // remove extra components
        while (messagesPanel.componentCount > items.size) {
            // Removes from the end, so the children that line up with items keep their indices.
            messagesPanel.removeAndDispose(messagesPanel.componentCount - 1)
            needUpdate = true
        }

        // hide toolbar on failure or while any assistant message shows a spinner
        toolbar.isVisible = !failed && canShowToolbar()
        // update reaction from last assistant message
        messagesPanel.components
            .filterIsInstance<AssistantMessageComponent>()
            .lastOrNull()
            ?.let { toolbar.setReaction(it.message.reaction) }

        // True tells the caller that layout needs refreshing; false means only contents inside
        // existing children changed.
        return needUpdate
    }

    override var alpha: Float
        get() = super.alpha
        set(value) {
            // Only this panel's own alpha is clamped here; children receive the value exactly as
            // passed.
            super.alpha = value.coerceIn(0f, 1f)
            // propagate alpha to all grayable message components
            messagesPanel.components
                .filterIsInstance<GrayablePanel>()
                .forEach { it.alpha = value }
        }

    override fun setFontSize(fontSize: Int) {
        // Only direct children implementing HasFont are resized; the toolbar is not a child of
        // messagesPanel and is left unchanged.
        messagesPanel.components
            .filterIsInstance<HasFont>()
            .forEach { component ->
                component.setFontSize(fontSize)
            }
    }

    /**
     * Searches the whole component tree under messagesPanel, not only its direct children.
     */
    private fun findAllAssistantMessageComponents(): List<AssistantMessageComponent> =
        UIUtil.findComponentsOfType(messagesPanel, AssistantMessageComponent::class.java)

    private fun canShowToolbar(): Boolean {
        // Returns true for a group with no assistant components, since all() on an empty list is
        // true, so the toolbar can still show when nothing has failed.
        return findAllAssistantMessageComponents()
            .all { !it.isShowingSpinner }
    }
}
