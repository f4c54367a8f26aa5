/*
 * Renders one assistant chat message in the agent tool window as a Swing panel holding a thinking
 * spinner, an optional reasoning block, text and code fragments, and at most one tool-call
 * component. The constructor and every changed updateMessage call run update. Update uses the
 * textToDisplay and toolToDisplay extensions to decide what to show, then refreshes or swaps the
 * child components instead of rebuilding the panel. Reasoning and fragments stack in messagePanel
 * at NORTH, while the tool component sits at CENTER of the outer panel. The helpers below also
 * decide message visibility and build full-file code snippets for code fragments.
 */
package com.syderix.sberai.widget.toolWindow.agent.component.message

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.ui.AnimatedIcon
import com.intellij.util.ui.JBUI
import com.syderix.sberai.agent.DiffToolCall
import com.syderix.sberai.agent.EnterPlanModeToolCall
import com.syderix.sberai.agent.ExecuteCommandToolCall
import com.syderix.sberai.agent.ExitPlanModeToolCall
import com.syderix.sberai.agent.GlobToolCall
import com.syderix.sberai.agent.ListFilesToolCall
import com.syderix.sberai.agent.McpToolCall
import com.syderix.sberai.agent.Message
import com.syderix.sberai.agent.QuestionToolCall
import com.syderix.sberai.agent.ReadFileToolCall
import com.syderix.sberai.agent.SearchFilesToolCall
import com.syderix.sberai.agent.SemanticSearchToolCall
import com.syderix.sberai.agent.SkillToolCall
import com.syderix.sberai.agent.TodoWriteToolCall
import com.syderix.sberai.agent.ToolCall
import com.syderix.sberai.agent.UpdatePlanToolCall
import com.syderix.sberai.client.chat.model.CodeFragment
import com.syderix.sberai.client.chat.model.MessageFragment
import com.syderix.sberai.client.chat.model.TextFragment
import com.syderix.sberai.client.chat.model.toFragments
import com.syderix.sberai.widget.TellaVanBundle
import com.syderix.sberai.widget.TellaVanStyle
import com.syderix.sberai.widget.common.GrayablePanel
import com.syderix.sberai.widget.toolWindow.agent.UIUtils
import com.syderix.sberai.widget.toolWindow.agent.component.tool.AbstractToolComponent
import com.syderix.sberai.widget.toolWindow.agent.component.tool.DiffToolComponent
import com.syderix.sberai.widget.toolWindow.agent.component.tool.GlobToolComponent
import com.syderix.sberai.widget.toolWindow.agent.component.tool.ListFilesToolComponent
import com.syderix.sberai.widget.toolWindow.agent.component.tool.McpToolComponent
import com.syderix.sberai.widget.toolWindow.agent.component.tool.PlanModeToolComponent
import com.syderix.sberai.widget.toolWindow.agent.component.tool.QuestionToolComponent
import com.syderix.sberai.widget.toolWindow.agent.component.tool.ReadToolComponent
import com.syderix.sberai.widget.toolWindow.agent.component.tool.SearchFilesToolComponent
import com.syderix.sberai.widget.toolWindow.agent.component.tool.SemanticSearchToolComponent
import com.syderix.sberai.widget.toolWindow.agent.component.tool.SkillToolComponent
import com.syderix.sberai.widget.toolWindow.agent.component.tool.TerminalToolComponent
import com.syderix.sberai.widget.toolWindow.agent.component.tool.TodoToolComponent
import com.syderix.sberai.widget.toolWindow.agent.component.tool.UpdatePlanToolComponent
import com.syderix.sberai.widget.toolWindow.chat.FragmentListComponent
import com.syderix.sberai.widget.toolWindow.chat.HasFont
import com.syderix.sberai.widget.toolWindow.chat.TextFragmentComponent
import com.syderix.sberai.widget.toolWindow.chat.util.ChatUtils

import java.awt.BorderLayout
import java.awt.Insets
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.border.EmptyBorder
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.syderix.sberai.agent.FinalAnswerToolCall
import com.syderix.sberai.agent.ReflectToolCall
import com.syderix.sberai.agent.SubagentFinishedToolCall
import com.syderix.sberai.agent.SubagentStartedToolCall
import com.syderix.sberai.agent.ToolCallStatus
import com.syderix.sberai.client.chat.model.CodeSnippet
import com.syderix.sberai.util.Language
import com.syderix.sberai.util.PathUtils
import com.syderix.sberai.util.extention.text
import com.syderix.sberai.util.openapi.EditorUtils
import com.syderix.sberai.util.openapi.VfsUtils

/**
 * Tool and reasoning children are registered with Disposer under this panel, so disposing it
 * releases them; contentInsets only sets the outer empty border.
 */
class AssistantMessageComponent(
    message: Message.AssistantMessage,
    private val project: Project,
    private val planFilePath: String? = null,
    contentInsets: Insets = JBUI.insets(0, 12, 4, 12),
) : GrayablePanel(BorderLayout()), Disposable, HasFont {
    /**
     * Only updateMessage replaces this, so messageId always reflects the latest message passed in.
     */
    var message: Message.AssistantMessage = message
        private set
    val messageId: String get() = message.id

    /**
     * Non-null only from construction until the first update that has text, a visible tool or
     * reasoning to show.
     */
    private var spinnerPanel: JPanel? = null
    private var reasoningBlock: ReasoningBlockComponent? = null
    private var fragmentList: FragmentListComponent? = null

    /**
     * The reasoning block is inserted at index 0, so it stays above the spinner and the fragment
     * list whatever order they were added in.
     */
    private val messagePanel = JPanel().apply {
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        background = UIUtils.panelBackground
    }

    var toolCallComponent: AbstractToolComponent<out ToolCall>? = null
        private set

    init {
        background = UIUtils.panelBackground
        border = EmptyBorder(contentInsets)
        add(messagePanel, BorderLayout.NORTH)

        // The spinner appears only when the message has neither content nor reasoning; a tool
        // alone does not suppress it here, because update removes it if that tool is displayable.
        if (message.content.isEmpty()) {
            if (message.reasoning.isNullOrEmpty()) {
                spinnerPanel = createSpinnerPanel().also { messagePanel.add(it) }
            }
        }
        update()
    }

    /**
     * Reports true both before any content arrives and while a reasoning block is still streaming.
     */
    val isShowingSpinner: Boolean
        get() = spinnerPanel != null || reasoningBlock?.isStreaming == true

    fun updateMessage(newMessage: Message.AssistantMessage) {
        // An equal message skips the whole re-render, so repeated identical streaming updates cost
        // nothing.
        if (newMessage == message) return
        message = newMessage
        update()
    }

    /**
     * Parses the same text that is rendered, so the fragments match what the user sees; with no
     * displayable text the list is empty.
     */
    fun collectFragments(): List<MessageFragment> =
        message.textToDisplay()?.toFragments() ?: emptyList()

    private fun update() {
        val toolToDisplay = message.toolToDisplay()
        val textToDisplay = message.textToDisplay()
        // Reasoning is refreshed before the early return, so a message carrying only reasoning
        // still updates its block.
        updateReasoning()

        // Example: empty content, no reasoning and a read-file tool still PREPARING gives null
        // text and null tool, so the spinner stays.
        if (textToDisplay == null && toolToDisplay == null && message.reasoning.isNullOrEmpty()) {
            return
        }

        removeSpinner()

        // An empty string rather than null is passed so an existing fragment list is cleared when
        // the text disappears.
        updateOrCreateText(textToDisplay ?: "")

        if (toolToDisplay != null) {
            updateOrCreateToolCall(toolToDisplay)
        } else {
            // A tool that becomes hidden or is dropped from the message removes and disposes the
            // old component.
            removeToolCallComponent()
        }

        // Children were added or removed, so layout must be recomputed and the panel redrawn.
        revalidate()
        repaint()
    }

    private fun updateReasoning() {
        val text = message.reasoning
        // Empty reasoning removes and disposes any block that exists; it is not merely hidden.
        if (text.isNullOrEmpty()) {
            reasoningBlock?.let {
                messagePanel.remove(it)
                Disposer.dispose(it)
                reasoningBlock = null
            }
            return
        }
        val block = reasoningBlock
        if (block == null) {
            reasoningBlock = ReasoningBlockComponent(text, message.reasoningFinished)
                .also {
                    Disposer.register(this, it)
                    messagePanel.add(it, 0)
                }
        } else {
            // The existing block is updated in place so its streaming state and expansion survive
            // new chunks.
            block.update(text, message.reasoningFinished)
        }
    }

    private fun removeSpinner() {
        val spinner = spinnerPanel ?: return
        messagePanel.remove(spinner)
        spinnerPanel = null
    }

    private fun createSpinnerPanel(): JPanel = JPanel(BorderLayout()).apply {
        background = UIUtils.panelBackground
        border = EmptyBorder(JBUI.insets(4, 0, 4, 0))

        add(JLabel(AnimatedIcon.Default()), BorderLayout.WEST)

        add(
            JLabel(TellaVanBundle.message("giga.code.chat.message.thinking.title")).apply {
                foreground = UIUtils.grayTextColor
                font = TellaVanStyle.fonts.label
                border = EmptyBorder(JBUI.insetsLeft(4))
            },
            BorderLayout.CENTER
        )
    }

    /**
     * Code fragments get the current message id so their component can tell which message they
     * belong to.
     */
    private fun createFragmentComponent(messageId: String, fragment: MessageFragment): JComponent = when (fragment) {
        is TextFragment -> TextFragmentComponent(fragment.content)
        is CodeFragment -> AgentCodeFragmentComponent(project, messageId, fragment)
    }

    private fun updateOrCreateText(text: String) {
        // Each text fragment is rebuilt from its content alone; code fragments pass through
        // unchanged.
        val newFragments = text.toFragments().map {
            if (it is TextFragment) TextFragment(it.content) else it
        }

        // The fragment list is created lazily, only once there is at least one fragment.
        if (newFragments.isEmpty() && fragmentList == null) {
            return
        }

        if (fragmentList == null) {
            fragmentList = FragmentListComponent(
                UIUtils.panelBackground,
                JBUI.emptyInsets(),
                { _, f -> createFragmentComponent(messageId, f) }
            ).also { messagePanel.add(it.component) }
        }
        fragmentList?.update(newFragments)
    }

    private fun updateOrCreateToolCall(tool: ToolCall) {
        val existingComponent = toolCallComponent
        // The existing component is reused only if it reports support for the new call; that check
        // is what makes the unchecked cast below hold.
        if (existingComponent != null && existingComponent.supports(tool)) {
            @Suppress("UNCHECKED_CAST")
            (existingComponent as AbstractToolComponent<ToolCall>).updateIfNeeded(tool)
        } else {
            // Otherwise the old component is removed and disposed before the replacement is
            // created, keeping a single tool component.
            removeToolCallComponent()
            val newComponent = createToolComponent(tool, project)
            Disposer.register(this, newComponent)
            // CENTER places the tool below messagePanel, which occupies NORTH.
            add(newComponent, BorderLayout.CENTER)
            this.toolCallComponent = newComponent
        }
    }

    private fun removeToolCallComponent() {
        toolCallComponent?.let {
            remove(it)
            Disposer.dispose(it)
            toolCallComponent = null
        }
    }

    /**
     * Both plan-mode calls share one component that also receives planFilePath. Tool types without
     * a branch throw an IllegalStateException, so toolToDisplay must filter them out first.
     */
    private fun createToolComponent(toolCall: ToolCall, project: Project): AbstractToolComponent<out ToolCall> = when (toolCall) {
        is ReadFileToolCall -> ReadToolComponent(toolCall, project)
        is ListFilesToolCall -> ListFilesToolComponent(toolCall, project)
        is SearchFilesToolCall -> SearchFilesToolComponent(toolCall, project)
        is GlobToolCall -> GlobToolComponent(toolCall, project)
        is SemanticSearchToolCall -> SemanticSearchToolComponent(toolCall, project)
        is DiffToolCall -> DiffToolComponent(toolCall, project)
        is ExecuteCommandToolCall -> TerminalToolComponent(toolCall, project)
        is McpToolCall -> McpToolComponent(toolCall, project)
        is SkillToolCall -> SkillToolComponent(toolCall, project)
        is UpdatePlanToolCall -> UpdatePlanToolComponent(toolCall, project)
        is QuestionToolCall -> QuestionToolComponent(toolCall, project)
        is TodoWriteToolCall -> TodoToolComponent(toolCall, project)
        is EnterPlanModeToolCall, is ExitPlanModeToolCall -> PlanModeToolComponent(toolCall, project, planFilePath)
        else -> error("${toolCall::class.simpleName} should not reach createToolComponent")
    }

    /**
     * The reasoning block is not handled here because Disposer releases it as a registered child.
     */
    override fun dispose() {
        removeToolCallComponent()
        fragmentList?.let { ChatUtils.disposeTree(it.component) }
    }

    /**
     * Font size reaches fragments and reasoning only; the tool component is left unchanged.
     */
    override fun setFontSize(fontSize: Int) {
        fragmentList?.fragmentComponents?.forEach { it.setFontSize(fontSize) }
        reasoningBlock?.setFontSize(fontSize)
    }
}

/**
 * Returns null when there is no tool, when the tool is a hidden kind, or when it is still
 * PREPARING and is not a diff call.
 */
internal fun Message.AssistantMessage.toolToDisplay(): ToolCall? {
    val currentTool = this.tool ?: return null
    return when {
        isHiddenAssistantTool(currentTool) -> null
        // Tools that are still preparing are not shown, except diff tools.
        currentTool.status == ToolCallStatus.PREPARING && currentTool !is DiffToolCall -> null
        else -> currentTool
    }
}

internal fun Message.AssistantMessage.textToDisplay(): String? {
    val currentTool = this.tool
    // Example: content "Done" with a final answer "42" yields "Done\n\n42", while empty content
    // yields just "42".
    val text = when {
        this.content.isNotEmpty() && currentTool is FinalAnswerToolCall -> "${this.content}\n\n${currentTool.answer}"
        this.content.isNotEmpty() -> this.content
        currentTool is FinalAnswerToolCall -> currentTool.answer
        else -> null
    }

    // Whitespace-only text counts as nothing, so update treats it like null.
    return text?.takeIf { it.isNotBlank() }
}

/**
 * The hidden flag wins over everything, then any displayable text makes the message visible.
 */
internal fun Message.AssistantMessage.isVisible(): Boolean {
    if (hidden) {
        return false
    }

    val hasText = textToDisplay() != null
    if (hasText) {
        return true
    }

    // A message with no tool and no text counts as visible so its spinner can show; PREPARING
    // status is not considered here.
    val currentTool = tool ?: return true
    return !isHiddenAssistantTool(currentTool)
}

private fun isHiddenAssistantTool(tool: ToolCall): Boolean = tool is SubagentStartedToolCall
    || tool is SubagentFinishedToolCall
    || tool is FinalAnswerToolCall
    || tool is ReflectToolCall

/**
 * A fragment without a path falls back to the active editor's file. A path whose file cannot be
 * read returns null with no fallback.
 */
fun CodeFragment.getOriginalSnippet(project: Project): CodeSnippet? {
    val absolutePath = filePath?.let { PathUtils.toAbsoluteSystemIndependentPath(project, it) }
        ?: return getActiveEditorSnippet(project)
    val content = VfsUtils.readFile(absolutePath) ?: return null
    // The whole file is returned with from and to both 0 and isFullFile true; the language comes
    // from the fragment, not the file.
    return CodeSnippet(
        filePath = PathUtils.toRelativeToProjectSystemIndependentPath(project, absolutePath),
        from = 0,
        to = 0,
        code = content,
        isFullFile = true,
        language = this.language
    )
}

/**
 * Uses the current editor's document file. An UNKNOWN language becomes null instead of its model
 * value.
 */
private fun getActiveEditorSnippet(project: Project): CodeSnippet? {
    val editor = EditorUtils.getCurrentEditor(project) ?: return null
    val file = FileDocumentManager.getInstance().getFile(editor.document) ?: return null
    return CodeSnippet(
        filePath = PathUtils.toRelativeToProjectSystemIndependentPath(project, file.path),
        from = 0,
        to = 0,
        code = file.text,
        isFullFile = true,
        language = Language.fromVirtualFile(file)
            .takeIf { it != Language.UNKNOWN }
            ?.modelValue
    )
}
