/*
 * Builds the main chat input and routes a typed message to the caller. send() trims the text and
 * packs it with the next message id, the current context entries and the plan flag. It runs the
 * message through executeMessage when the chat is idle, or hands it to onEnqueueMessage when the
 * chat is busy and queuing is allowed. ChatContextFileManager owns the attached entries and pushes
 * them back through its listener into contextFiles, which drives the row of file chips. The
 * mention manager is shared with the completion provider, so "@" choices join the context. The
 * send button switches between send and stop, and is recomputed on every text change and after
 * each request ends.
 */
package com.syderix.sberai.widget.toolWindow.chat.input

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.util.EventDispatcher
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.components.BorderLayoutPanel
import com.syderix.sberai.history.UserInputHistory
import com.syderix.sberai.util.PromptHistoryUtils
import com.syderix.sberai.widget.TellaVanIcons
import com.syderix.sberai.widget.common.RoundedPanel
import com.syderix.sberai.widget.toolWindow.agent.UIUtils
import com.syderix.sberai.widget.toolWindow.chat.ChatInputParameters
import com.syderix.sberai.widget.toolWindow.chat.PromptHistory
import com.syderix.sberai.widget.toolWindow.chat.model.ChatInputMode
import com.syderix.sberai.widget.toolWindow.chat.model.ChatMode
import java.awt.FlowLayout
import java.awt.Font
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.util.UUID
import javax.swing.DefaultComboBoxModel
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JPanel
import kotlinx.coroutines.Job

/**
 * The chat input: text area, attached files, mode switcher, plan mode toggle and send/stop
 * button. Enter sends, Shift+Enter breaks the line, Ctrl+Up/Down walk the prompt history. While
 * the chat is busy a message is queued when the chat supports it; otherwise the button stops
 * the running request.
 */
class ChatInputPanel(
    private val project: Project,
    parentDisposable: Disposable,
    private val executeMessage: (ChatInputParameters) -> Job?,
    private val interruptMessageSending: (UUID) -> Unit = {},
    private val isPanelIdle: () -> Boolean = { true },
    private val onModeSelected: (ChatMode) -> Unit = {},
    private val onPlanModeToggled: (Boolean) -> Unit = {},
    private val historyProvider: () -> UserInputHistory = { UserInputHistory() },
    private val onEnqueueMessage: (ChatInputParameters) -> Unit = {},
    private val queuedMessageCount: () -> Int = { 0 },
    private val isQueueSupported: () -> Boolean = { false },
) : BorderLayoutPanel(), Disposable {
    // The default list offers both modes; setAvailableModes can replace it.
    private val modeBox = JComboBox(DefaultComboBoxModel(arrayOf(ChatMode.ASK, ChatMode.AGENT)))
    private val planModeBox = JCheckBox("Plan")
    private val sendButton = JButton(TellaVanIcons.send)
    private val filesPanel = JPanel(FlowLayout(FlowLayout.LEFT, 4, 2)).apply { isOpaque = false }
    // The list last pushed by the context manager; send copies it, so later changes do not reach a
    // message already sent.
    private var contextFiles: List<ContextFile> = emptyList()
    val chatFileMentionManager = ChatFileMentionManager()
    // The mode lambda is read on each call, so the manager sees the combo box's current choice.
    private val contextFileManager = ChatContextFileManager(project, chatFileMentionManager, { mode }, initialIncludeCurrentFile = true)
    private val inputListeners = EventDispatcher.create(ChatInputListener::class.java)
    private val textArea = ChatInputTextFieldWithCompletion(
        project, inputListeners, chatFileMentionManager, SkillNameHighlighter(project, parentDisposable),
        ChatCompletionProvider(project, chatFileMentionManager, contextFileManager) { mode },
    )
    private val textChangeListeners = mutableListOf<() -> Unit>()
    private var history = UserInputHistory()
    // Id of the last executed message, the one interrupt stops; queued messages do not change it.
    private var lastMessageId: UUID? = null

    // Falls back to ASK when the combo box holds no ChatMode, for example after an empty mode
    // list.
    val mode: ChatMode get() = modeBox.selectedItem as? ChatMode ?: ChatMode.ASK

    // Plan applies only in AGENT mode; a checked plan box is ignored in ASK.
    val inputMode: ChatInputMode
        get() = when {
            mode == ChatMode.ASK -> ChatInputMode.ASK
            planModeBox.isSelected -> ChatInputMode.PLAN
            else -> ChatInputMode.AGENT
        }

    init {
        // Disposal chains parent to panel to context manager, so disposing the parent also frees
        // the manager.
        com.intellij.openapi.util.Disposer.register(parentDisposable, this)
        com.intellij.openapi.util.Disposer.register(this, contextFileManager)
        // Registered before refresh, so nothing that refresh reports is missed by the chip row.
        contextFileManager.addListener { files ->
            contextFiles = files
            refreshContextFiles()
        }
        contextFileManager.refresh()
        border = JBUI.Borders.empty(4, 6)
        addToTop(filesPanel)
        addToCenter(RoundedPanel(textArea, backgroundColor = UIUtils.textInputBackground, borderColor = UIUtils.textInputBorderColor))
        addToBottom(BorderLayoutPanel().apply {
            isOpaque = false
            addToLeft(JPanel(FlowLayout(FlowLayout.LEFT, 4, 0)).apply {
                isOpaque = false
                add(modeBox)
                add(planModeBox)
            })
            addToRight(sendButton)
        })
        // A mode change shows the plan box only for AGENT and lets the context manager react
        // before the caller is told.
        modeBox.addActionListener {
            planModeBox.isVisible = mode == ChatMode.AGENT
            contextFileManager.onModeSelected()
            onModeSelected(mode)
        }
        planModeBox.isVisible = mode == ChatMode.AGENT
        planModeBox.addActionListener { onPlanModeToggled(planModeBox.isSelected) }
        // The same button sends or stops, depending on canSend at the moment of the click.
        sendButton.addActionListener { if (canSend()) send() else interrupt() }
        inputListeners.addListener(object : ChatInputListener {
            override fun onEditorAdded(editor: Editor) {
                editor.contentComponent.addKeyListener(object : KeyAdapter() {
                    override fun keyPressed(e: KeyEvent) {
                        // Enter is consumed so the editor inserts no newline; Shift+Enter falls
                        // through and breaks the line.
                        if (e.keyCode == KeyEvent.VK_ENTER && !e.isShiftDown) { e.consume(); send() }
                    }
                })
                // The Previous/Next Prompt actions (Ctrl+Up/Down) walk the history of the focused input.
                PromptHistoryUtils.set(editor.contentComponent, object : PromptHistory {
                    // previous keeps the current text when the history has nothing earlier, while
                    // next clears the input past the newest entry.
                    override fun previous() { history.previous()?.let { textArea.setText(it) } }
                    override fun next() = textArea.setText(history.next() ?: "")
                })
            }
        })
        textArea.document.addDocumentListener(object : DocumentListener {
            override fun documentChanged(event: DocumentEvent) = textChanged()
        })
        // Sets the initial icon and enabled state before any text is typed.
        updateSendButtonState()
    }

    fun selectMode(mode: ChatMode) {
        // The guard keeps the combo box listener, and with it onModeSelected, from firing when
        // nothing changes.
        if (this.mode != mode) modeBox.selectedItem = mode
    }

    fun setAvailableModes(modes: List<ChatMode>) {
        val current = mode
        modeBox.model = DefaultComboBoxModel(modes.toTypedArray())
        // Keeps the current mode if it is still offered, else takes the first one; with an empty
        // list nothing is selected and mode reads ASK.
        modeBox.selectedItem = current.takeIf { it in modes } ?: modes.firstOrNull()
    }

    fun setModeSwitcherVisible(visible: Boolean) {
        modeBox.isVisible = visible
    }

    fun setPlanMode(active: Boolean) {
        planModeBox.isSelected = active
    }

    /** Cycles ASK -> AGENT -> AGENT with plan mode -> ASK over the modes on offer. */
    fun switchToNextMode() {
        // Example with [ASK, AGENT]: from ASK, index 0+1 gives AGENT; AGENT without plan turns
        // plan on and keeps the mode; AGENT with plan turns plan off, and (1+1)%2=0 gives ASK.
        // coerceAtLeast(1) avoids modulo by zero on an empty list, where getOrNull then finds
        // nothing.
        val modes = (0 until modeBox.itemCount).map { modeBox.getItemAt(it) }
        when {
            mode == ChatMode.AGENT && !planModeBox.isSelected -> { planModeBox.isSelected = true; onPlanModeToggled(true) }
            else -> {
                if (planModeBox.isSelected) { planModeBox.isSelected = false; onPlanModeToggled(false) }
                modes.getOrNull((modes.indexOf(mode) + 1) % modes.size.coerceAtLeast(1))?.let { selectMode(it) }
            }
        }
    }

    /** Redraws the attached files (see buildContextFilePanel), marking images the selected model cannot read. */
    fun refreshContextFiles() {
        // Rebuilt from scratch each time; each chip's "x" asks the manager to remove the entry,
        // and the manager then pushes the new list back here.
        filesPanel.removeAll()
        contextFiles.forEach { file ->
            filesPanel.add(BorderLayoutPanel().apply {
                isOpaque = false
                buildContextFilePanel(file)
                toolTipText = (file as? ContextFile.WithVirtualFile)?.file?.path
            })
            filesPanel.add(JButton("x").apply {
                margin = JBUI.emptyInsets()
                addActionListener { contextFileManager.removeFile(file) }
            })
        }
        // An empty row is hidden, so it takes no space above the text area.
        filesPanel.isVisible = contextFiles.isNotEmpty()
        filesPanel.revalidate()
        filesPanel.repaint()
    }

    fun addContextFiles(files: List<VirtualFile>) {
        files.forEach { contextFileManager.addAttachment(it) }
    }

    fun onInputTextChange(listener: () -> Unit) {
        textChangeListeners.add(listener)
    }

    /** Send is possible with text typed, and either an idle chat or a queue to put the message in; else a busy chat can be stopped. */
    private fun canSend() = isPanelIdle() || (isQueueSupported() && textArea.text.isNotBlank())

    // Example: idle with empty input shows send but is disabled; busy with empty input shows
    // cancel and is enabled so the user can stop; busy with text and queue support shows send and
    // is enabled.
    fun updateSendButtonState() {
        val idle = isPanelIdle()
        sendButton.icon = if (canSend()) TellaVanIcons.send else TellaVanIcons.cancel
        sendButton.isEnabled = !idle || textArea.text.isNotBlank()
        // The tooltip is null while nothing is queued.
        sendButton.toolTipText = queuedMessageCount().takeIf { it > 0 }?.let { "Queued: $it" }
    }

    fun setPlaceholder(placeholder: String?) {
        textArea.setPlaceholder(placeholder)
    }

    fun setUserInput(text: String, send: Boolean) {
        textArea.setText(text)
        // With send false, the text is left for the user and focus moves to the input.
        if (send) send() else requestFocusInWindow()
    }

    fun updateFontSize(fontSize: Int) {
        textArea.font = textArea.font.deriveFont(Font.PLAIN, fontSize.toFloat())
    }

    fun initPromptHistory() {
        // Until this is called, history is a fresh, empty UserInputHistory.
        history = historyProvider()
    }

    fun clearInput() {
        textArea.setText("")
        chatFileMentionManager.clear()
        contextFileManager.clear()
    }

    // Prefers the editor's own component once it exists; before that, the wrapper takes focus.
    override fun requestFocusInWindow(): Boolean = textArea.editor?.contentComponent?.requestFocusInWindow() ?: textArea.requestFocusInWindow()

    override fun dispose() {
        // Only the text listeners are dropped here; the context manager is freed through its own
        // Disposer registration.
        textChangeListeners.clear()
    }

    private fun textChanged() {
        updateSendButtonState()
        textChangeListeners.forEach { it() }
    }

    private fun send() {
        val text = textArea.text.trim()
        // Blank input sends nothing and leaves the draft id unused.
        if (text.isEmpty()) return
        // Taking the id here turns the draft id, which telemetry used during typing, into this
        // message's id and starts a fresh one.
        val params = ChatInputParameters(
            messageId = ChatInputWithTextField.takeNextMessageId(),
            text = text,
            contextFiles = contextFiles.toList(),
            withPlanMode = inputMode == ChatInputMode.PLAN,
        )
        if (!isPanelIdle()) {
            // When the chat is busy and cannot queue, this returns before clearInput, so the text
            // stays in the input.
            if (!isQueueSupported()) return
            history.add(text)
            onEnqueueMessage(params)
        } else {
            history.add(text)
            lastMessageId = params.messageId
            // The completion handler may run off the EDT, so the button refresh goes back through
            // invokeLater; a null job leaves only the refresh below.
            executeMessage(params)?.invokeOnCompletion { javax.swing.SwingUtilities.invokeLater { updateSendButtonState() } }
        }
        // Input and context are cleared for queued and executed messages alike.
        clearInput()
        updateSendButtonState()
    }

    private fun interrupt() {
        // With no message executed yet, there is nothing to stop.
        lastMessageId?.let(interruptMessageSending)
        updateSendButtonState()
    }
}
