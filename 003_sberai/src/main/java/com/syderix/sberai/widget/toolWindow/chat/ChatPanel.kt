/*
 * Builds the chat panel of an IntelliJ tool window: a message list with an overlay dropdown above
 * it, and below it an input pane with a send/stop button and optional file attachments. Sending a
 * message appends it to the chat that ChatHistoryService has selected, shows it, disables input
 * and starts a coroutine that calls ChatService.getAnswer. Reply chunks are moved onto the EDT and
 * passed to onMessage, which either replaces a message with the same id or appends a new one.
 * sendMessageJob decides whether the panel is idle, and setIdle, reportError and interrupt reset
 * it. The dropdown state (displayedEntries, displayedFiles, selectedEntryIndex, lastQuery,
 * lastTitle) is shared by showOverlayIfNeeded, fillDropdownPanel, the key listener and
 * insertSelectedEntry.
 */
package com.syderix.sberai.widget.toolWindow.chat

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.AnimatedIcon
import com.intellij.ui.DocumentAdapter
import com.intellij.ui.components.JBScrollPane
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import com.syderix.sberai.service.chat.ChatRequestService
import com.syderix.sberai.service.chat.ChatService
import com.syderix.sberai.service.chat.infra.ChatHistoryService
import com.syderix.sberai.service.chat.infra.ChatSettingsService
import com.syderix.sberai.service.chat.model.ChatCommand
import com.syderix.sberai.service.chat.model.ChatMessage
import com.syderix.sberai.service.chat.model.ChatRequest
import com.syderix.sberai.service.chat.model.CodeSnippet
import com.syderix.sberai.service.logging.session.ChatCallEventService
import com.syderix.sberai.service.settings.model.Feature
import com.syderix.sberai.util.Language
import com.syderix.sberai.util.PromptHistoryUtils
import com.syderix.sberai.util.extention.dropPrefix
import com.syderix.sberai.util.openapi.EditorUtils
import com.syderix.sberai.util.openapi.PluginUtils
import com.syderix.sberai.util.openapi.VfsUtils
import com.syderix.sberai.util.provider.GitignoreProvider
import com.syderix.sberai.widget.TellaVanIcons
import com.syderix.sberai.widget.common.JTextPaneWithPlaceholder
import com.syderix.sberai.widget.common.RoundedPanel
import com.syderix.sberai.widget.common.button.RoundedButton
import com.syderix.sberai.widget.toolWindow.chat.model.DropdownEntity
import com.syderix.sberai.widget.toolWindow.chat.util.ChatCommandUtils
import com.syderix.sberai.widget.toolWindow.chat.util.ChatUtils
import java.awt.BorderLayout
import java.awt.BorderLayout.CENTER
import java.awt.BorderLayout.EAST
import java.awt.BorderLayout.SOUTH
import java.awt.BorderLayout.WEST
import java.awt.Cursor
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Font
import java.awt.Rectangle
import java.awt.event.ActionEvent
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.beans.PropertyChangeListener
import java.time.Duration
import java.time.Instant
import java.util.UUID
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JLayeredPane
import javax.swing.JPanel
import javax.swing.ScrollPaneConstants
import javax.swing.SwingConstants
import javax.swing.SwingUtilities
import javax.swing.event.DocumentEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.job
import kotlinx.coroutines.launch

/**
 * Implements Disposable so that dispose can cancel a running request and empty the message list.
 */
class ChatPanel(
    val project: Project,
    private val root: ChatRoot,
) : JPanel(BorderLayout()), Disposable {

    private val sendButton = RoundedButton(TellaVanIcons.send)
    /**
     * Holds messageScrollPane, which buildInputPanel adds. It sits inside layeredPane, and because
     * JLayeredPane has no layout manager its bounds are set by hand in
     * sizeContentPanelToLayeredPane.
     */
    private val contentPanel = JPanel(BorderLayout()).apply {
        preferredSize = Dimension(500, 600)
    }

    /**
     * The placeholder is fixed when the panel is built. With CHAT_COMMANDS enabled it reads "Start
     * with / for a command or ⌘+enter to ask about current file", and otherwise only the part from
     * "⌘+enter" on.
     */
    private val textArea = JTextPaneWithPlaceholder(
        buildString {
            if (Feature.Type.CHAT_COMMANDS.isEnabled)
                append("Start with / for a command or ")

            append("⌘+enter to ask about current file")
        }
    ).apply {
        background = ChatUtils.COMPONENT_BACKGROUND_COLOR
        // The prompt list is ordered newest first, so prev steps +1 to older prompts and next
        // steps -1 back towards the empty draft.
        PromptHistoryUtils.set(this, object : PromptHistory {
            override fun prev() {
                showPromptHistory(1)
            }

            override fun next() {
                showPromptHistory(-1)
            }
        })
    }

    /**
     * buildInputPanel places it inside textArea. It is visible only while a request is running.
     */
    private val spinner = JLabel(AnimatedIcon.Default(), SwingConstants.RIGHT).apply {
        isVisible = false
        size = Dimension(24, 24)
    }

    private val messageList = ChatMessageList(project)

    private val messageScrollPane =
        JBScrollPane(
            messageList,
            ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
            ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER
        ).apply {
            border = JBUI.Borders.empty()
        }

    private val textAreaScrollPane =
        JBScrollPane(
            textArea,
            ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
            ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER
        ).apply {
            border = JBUI.Borders.empty()
        }

    private val overlayPanel = OverlayPanel()
    /**
     * Index into displayedEntries. fillDropdownPanel clamps it, and the Up and Down keys wrap it
     * around.
     */
    private var selectedEntryIndex: Int = 0
    /**
     * The typed fragment being completed. insertSelectedEntry deletes this many characters from
     * the end of the document before it inserts the chosen entry.
     */
    private var lastQuery: String = ""
    private var displayedEntries = listOf<DropdownEntity>()
    /**
     * Kept across calls that pass no title, so redraws from the arrow keys keep the header of the
     * current dropdown.
     */
    private var lastTitle: String? = null
    private val chatService = ChatService()

    /**
     * Stops loadChat from rebuilding the message list when the chat being selected is already the
     * one shown.
     */
    private var loadedChatId: UUID? = null

    private val layeredPane = JLayeredPane()

    /**
     * Starts at construction time, so the gap for the first send is measured from when the panel
     * was created.
     */
    private var lastSendStartedAt = Instant.now()

    /**
     * Non-null while a request is in flight. onComplete compares it by identity with its own job.
     */
    private var sendMessageJob: Job? = null

    /**
     * Holds the files attached to the next request. sendMessage reads them through getContext and
     * then clears them.
     */
    private val codeFilesPanel = CodeFilesPanel(project, textArea.document)

    /**
     * Follows displayedEntries index for index while the @ file dropdown is shown.
     * showOverlayIfNeeded empties it on each call, so choosing a command cannot attach a file.
     */
    private var displayedFiles = listOf<VirtualFile>()

    init {
        // LayeredPane
        layeredPane.add(contentPanel, JLayeredPane.DEFAULT_LAYER)

        // Resize, move and property events all stretch contentPanel and overlayPanel to the full
        // area of the layered pane.
        layeredPane.addComponentListener(object : ComponentAdapter() {
            override fun componentResized(e: ComponentEvent) = sizeContentPanelToLayeredPane()
            override fun componentMoved(e: ComponentEvent) = sizeContentPanelToLayeredPane()
        })
        layeredPane.addPropertyChangeListener(PropertyChangeListener { sizeContentPanelToLayeredPane() })

        add(layeredPane, BorderLayout.CENTER)
        add(buildInputPanel(), BorderLayout.SOUTH)
        add(buildToolbar(), BorderLayout.NORTH)
    }

    private fun getChat() = project.service<ChatHistoryService>().selectedChat

    /**
     * Idle when no job is stored or the stored job is completed. The check `!= false` also treats
     * a null isCompleted as idle.
     */
    private fun isIdle(): Boolean {
        return (sendMessageJob == null || sendMessageJob?.isCompleted != false)
    }

    private var promptHistoryIndex: Int = -1

    /**
     * Collects up to 30 distinct user prompts, newest first, with -1 meaning the empty draft.
     * Example with prompts ["c","b","a"] and index -1: prev shows "c" (0), prev again shows "b"
     * (1), next returns to "c", and next again clears the text. The index is clamped to the range
     * -1 to size-1.
     */
    private fun showPromptHistory(inc: Int) {
        val prompts = getChat().messages.asReversed()
            .asSequence()
            .filter { it.role == ChatMessage.Role.USER }
            .map { it.text }
            .distinct()
            .take(30)
            .toList()

        // A chat with no user messages leaves the text and the index unchanged.
        if (prompts.isEmpty()) {
            return
        }

        promptHistoryIndex += inc

        if (promptHistoryIndex >= prompts.size) {
            promptHistoryIndex = prompts.size - 1
        }

        if (promptHistoryIndex < -1) {
            promptHistoryIndex = -1
        }

        if (promptHistoryIndex == -1) {
            textArea.text = ""
            return
        }

        textArea.text = prompts[promptHistoryIndex]
    }

    /**
     * Redraws the dropdown from entries whose labels start with the query, ignoring case, after a
     * leading "/" is removed from the query. Nothing is drawn when the CHAT_COMMANDS feature is
     * off.
     */
    private fun fillDropdownPanel(
        entries: List<DropdownEntity>,
        query: String,
        selectIndex: Int? = null,
        title: String? = null,
    ) {
        if (!Feature.Type.CHAT_COMMANDS.isEnabled) {
            return
        }
        overlayPanel.clearDropDown()
        lastQuery = query
        lastTitle = title ?: lastTitle

        val filtered = entries.filter {
            it.label.lowercase().startsWith(query.dropPrefix("/").lowercase())
        }.ifEmpty {
            displayedEntries = emptyList()
            return
        }

        displayedEntries = filtered.toMutableList()
        // The list is not empty at this point, so the clamp is valid. For example, selectIndex 5
        // with 3 matches gives 2, and null gives 0.
        selectedEntryIndex = (selectIndex ?: 0).coerceAtLeast(0).coerceAtMost(displayedEntries.size - 1)

        if (lastTitle != null) {
            overlayPanel.addDropDownItem(
                JPanel(BorderLayout()).apply {
                    background = ChatUtils.DROP_DOWN_PANEL_COLOR
                    border = JBUI.Borders.empty(8)
                    add(
                        JLabel(lastTitle).apply {
                            font = Font(font.fontName, Font.BOLD, 12)
                        }
                    )
                }
            )
        }

        // bindTextAreaListeners removes every key listener on textArea before it adds its own, so
        // rebinding on each redraw leaves a single handler.
        bindTextAreaListeners()

        // Each row takes its description from the entry or, if there is none, from
        // ChatCommandService. A click inserts the entry at that row's index. The mouse adapter
        // receives a check of whether the row is the current selection.
        filtered.forEachIndexed { index, entry ->
            val isSelected = index == selectedEntryIndex
            val c = ChatUtils
                .newDropDownComponent(
                    isSelected = isSelected,
                    title = entry.label,
                    description = entry.description
                        ?: service<ChatCommandService>().getDescription(entry.label),
                )
                .apply {
                    cursor = Cursor(Cursor.HAND_CURSOR)
                }
            c.addMouseListener(object : DropDownMouseAdapter({ index == selectedEntryIndex }) {
                override fun mouseClicked(e: MouseEvent) {
                    insertSelectedEntry(index)
                }
            })
            overlayPanel.addDropDownItem(c)
        }
        overlayPanel.revalidate()
    }

    /**
     * Places both layers at the origin with the full width and height of the layered pane.
     */
    private fun sizeContentPanelToLayeredPane() {
        val b = layeredPane.bounds
        contentPanel.bounds = Rectangle(0, 0, b.width, b.height)
        overlayPanel.bounds = Rectangle(0, 0, b.width, b.height)
    }

    /**
     * Inserts at the end of the document, which fires the document listener and therefore
     * showOverlayIfNeeded.
     */
    private fun appendUserInput(text: String) {
        textArea.document.insertString(textArea.document.length, text, null)
    }

    private fun buildToolbar(): JComponent {
        return ChatToolbarPanel(
            parentPanel = root,
            exportChat = { ChatUtils.export(project, getChat()) },
            clearChat = {
                val chatHistory = project.service<ChatHistoryService>()
                chatHistory.clearChat(getChat().id)
                loadChat(getChat().id)
            }
        )
    }

    /**
     * Removes only the rendered components. clearHistory also empties the selected chat's message
     * list.
     */
    fun clearChat() {
        messageList.clear()
        contentPanel.invalidate()
    }

    fun clearHistory() {
        getChat().messages.clear()
        clearChat()
    }

    /**
     * Applies the font size from ChatSettingsService to the existing message components and to the
     * input pane.
     */
    fun updateFontSize() {
        val settings = service<ChatSettingsService>()
        val fontSize = settings.settings.fontSize
        messageList.mapFontSizes(fontSize)
        textArea.font = UIUtil.getLabelFont().deriveFont(Font.PLAIN, fontSize.toFloat())
    }

    /**
     * Records the prompt, renders it, locks the input and starts the background request. The
     * visible steps run in the order the code shows, and the history snapshot is taken after the
     * new message has been added.
     */
    fun sendMessage(
        text: String,
        codeSnippet: CodeSnippet? = null,
        metaDown: Boolean = false,
        programmingLanguage: Language? = null,
    ) {
        promptHistoryIndex = -1
        val now = Instant.now()
        // Duration.seconds truncates. If the previous send started at 10.0 s, a send at 12.9 s
        // gives 2 and is not counted, while a send at 13.0 s gives 3 and increments the counter.
        val secondsPassed = Duration.between(lastSendStartedAt, now).seconds
        lastSendStartedAt = now
        if (secondsPassed >= 3) {
            ChatCallEventService.increment(ChatCallEventService.ChatCallEventEnum.ANALYZED_RESPONSE_QUANTITY)
        }
        // getLang reads textArea.text, so this line has to run before the text is cleared further
        // down.
        val command: ChatCommand? = service<ChatCommandService>().getCommand(text, getLang(), programmingLanguage ?: getLanguage())
        // The snippet is kept when a command matched, when it is a partial selection, or when a
        // modifier was held. A whole-file snippet from a plain Enter without a command is dropped.
        var snippet: CodeSnippet? = if (codeSnippet != null && (command != null || !codeSnippet.isFullFile || metaDown)) {
            codeSnippet
        } else {
            null
        }

        // Attached files become context entries. A kept snippet is added as a "file" entry when
        // CHAT_FILES is on. For example, path "/p/src/A.kt" with basePath "/p" gives the name
        // "/src/A.kt" and the label "A.kt".
        val context = codeFilesPanel.getContext().toMutableList()
        if (snippet != null) {
            var file = ChatRequest.Message.Context(
                path = snippet.filePath,
                type = "file",
                name = snippet.filePath.dropPrefix(project.basePath.orEmpty()),
                text = snippet.code,
                label = snippet.filePath.split("/").last()
            )
            if(Feature.Type.CHAT_FILES.isEnabled) {
                context.add(file)
            }
        }

        // With CHAT_FILES on, the snippet travels only in context. Otherwise it travels in the
        // codeSnippet field.
        val message = ChatMessage(
            text,
            null,
            ChatMessage.Role.USER,
            text,
            UUID.randomUUID().toString(),
            null,
            codeSnippet = if(Feature.Type.CHAT_FILES.isEnabled) null else snippet,
            context = context,
        ).also { message ->
            getChat().messages.add(message)
        }

        project.service<ChatHistoryService>().markModified()

        val userMessageComponent = ChatMessageComponent(
            project,
            message,
            code = null,
            language = null,
            context = context
        ).apply {
            setFontSize(service<ChatSettingsService>().settings.fontSize)
        }

        messageList.addMessage(userMessageComponent, true)
        messageList.scrollToTheEnd()

        // From here on, isIdle is false once the job is stored, so the same button acts as a stop
        // button that calls interrupt.
        textArea.text = ""
        textArea.isEnabled = false

        spinner.isVisible = true
        sendButton.icon = TellaVanIcons.stop
        sendButton.toolTipText = INTERRUPT_HOVER_TEXT

        codeFilesPanel.clear()

        // Copies the list, so changes made to the chat while the request runs do not reach the
        // request.
        val messages = getChat().messages.toList()

        // Runs on Dispatchers.Default. The job is captured so that the callbacks can tell whether
        // this request is still the current one.
        sendMessageJob = CoroutineScope(Dispatchers.Default).launch {
            val job = this.coroutineContext.job
            try {
                chatService.getAnswer(
                    messages = messages,
                    userMessageId = message.id,
                    chatModel = service<ChatSettingsService>().chatModel,
                    codeSnippet = if(Feature.Type.CHAT_FILES.isEnabled) null else snippet,
                    command = command,
                    onError = { this@ChatPanel.reportError(it) },
                    onComplete = {
                        ApplicationManager.getApplication().invokeLater {
                            // After an interrupt or a newer send, sendMessageJob no longer refers
                            // to this job, so a stale completion does not reset the UI.
                            if (sendMessageJob == job) {
                                setIdle()
                            }
                            // Only requests that were not cancelled are dumped and saved to
                            // history.
                            if(!job.isCancelled) {
                                ChatUtils.sendChatDumpEvent(getChat().messages)
                                project.service<ChatHistoryService>().saveChat(getChat())
                            }
                        }
                    },
                    onMessage = { message, messagePosition ->
                        try {
                            // Each chunk is moved onto the EDT, and the same snippet and context
                            // as the user request are attached to it.
                            ApplicationManager.getApplication().invokeLater {
                                onMessage(message.copy(codeSnippet = if(Feature.Type.CHAT_FILES.isEnabled) null else snippet, context = context), messagePosition)
                            }
                        } catch (e: Exception) {
                            this@ChatPanel.reportError(e)
                        }

                    }
                )
            } catch (e: Exception) {
                this@ChatPanel.reportError(e)
            }
        }
    }

    /**
     * Takes the first space-separated word, removes its first character and looks it up in
     * commandLanguages, defaulting to "ru". For example, "/explain foo" looks up "explain" and
     * "hello" looks up "ello".
     */
    private fun getLang(): String {
        val text = textArea.text

        return text
            .split(" ").firstOrNull()
            ?.trim()?.drop(1)
            ?.let { command ->
                val settingsService = service<ChatSettingsService>()
                settingsService.settings.commandLanguages.getOrDefault(command, "ru")
            } ?: ""
    }

    private fun getLanguage() = EditorUtils.getSelectedEditorLanguage(project)

    /**
     * Rebuilds the list only when selectChat returns true and the id differs from the chat already
     * loaded. The view is scrolled to the end in every case.
     */
    fun loadChat(chatId: UUID) {
        val chatHistory = project.service<ChatHistoryService>()
        if ((chatHistory.selectChat(chatId)) && (loadedChatId == null || loadedChatId != chatId)) {
            clearChat()
            messageList.fillMessages(getChat().messages)
            loadedChatId = chatId
        }
        messageList.scrollToTheEnd()
    }

    /**
     * Logs the error, then on the EDT hides the spinner, adds an error entry and unlocks the
     * input. setIdle also clears sendMessageJob.
     */
    private fun reportError(e: Exception) {
        logger.warn(e)
        SwingUtilities.invokeLater {
            spinner.isVisible = false
            messageList.addErrorMessage()
            setIdle()
        }
    }

    /**
     * Clearing the reference before setIdle makes the cancelled job's onComplete identity check
     * fail, so that callback skips both the reset and the save.
     */
    private fun interrupt() {
        sendMessageJob?.cancel()
        sendMessageJob = null
        spinner.isVisible = false
        setIdle()
        messageList.addResponseCancelledMessage()
    }

    private fun showOverlayPanel() {
        // Container.add first detaches a component from its current parent, so repeated calls on
        // each keystroke do not add duplicates.
        layeredPane.add(overlayPanel, JLayeredPane.DEFAULT_LAYER)
        layeredPane.revalidate()
        layeredPane.repaint()
    }

    private fun hideOverlayPanel() {
        layeredPane.remove(overlayPanel)
        layeredPane.revalidate()
        layeredPane.repaint()
    }

    private fun insertSelectedEntry(index: Int) {
        val entry = displayedEntries.getOrNull(index)
        var selected = ChatCommandUtils.quoteIfNeeded(entry?.label)

        val file = displayedFiles.getOrNull(index)
        if (file != null) {
            codeFilesPanel.addFile(file)
        }

        textArea.document.remove(textArea.document.length - lastQuery.length, lastQuery.length)
        appendUserInput(text = "$selected ")
    }

    /**
     * Enter is checked in this order: Ctrl or Cmd with text sends with the editor snippet; Shift
     * inserts a newline; an available selection is inserted; otherwise the send button is clicked.
     * Up and Down wrap around, so with 3 entries Down from 2 goes to 0.
     */
    private fun bindTextAreaListeners() {
        textArea.keyListeners.forEach { textArea.removeKeyListener(it) }
        textArea.addKeyListener(object : KeyAdapter() {
            override fun keyPressed(e: KeyEvent) {
                val entry = displayedEntries.getOrNull(selectedEntryIndex)
                // Enter and Tab insert the dropdown entry only when quoteIfNeeded returns a
                // non-null value for the current label.
                val selected = ChatCommandUtils.quoteIfNeeded(entry?.label)

                if (e.keyCode == KeyEvent.VK_ENTER) {
                    e.consume()

                    if ((e.isMetaDown || e.isControlDown) && textArea.text.isNotEmpty()) {
                        sendMessage(
                            text = textArea.text,
                            codeSnippet = ChatUtils.getSnippet(project, true),
                            metaDown = true
                        )
                    } else if (e.isShiftDown) {
                        textArea.document.insertString(textArea.caretPosition, "\n", null)
                    } else if (selected != null) {
                        insertSelectedEntry(selectedEntryIndex)
                    } else {
                        sendButton.doClick()
                    }
                } else if (e.keyCode == KeyEvent.VK_DOWN) {
                    selectedEntryIndex++
                    if (selectedEntryIndex >= displayedEntries.size) selectedEntryIndex = 0
                    fillDropdownPanel(displayedEntries, lastQuery, selectedEntryIndex)
                } else if (e.keyCode == KeyEvent.VK_UP) {
                    selectedEntryIndex--
                    if (selectedEntryIndex < 0) selectedEntryIndex = displayedEntries.size - 1
                    fillDropdownPanel(displayedEntries, lastQuery, selectedEntryIndex)
                } else if (e.keyCode == KeyEvent.VK_ESCAPE) {
                    e.consume()
                    hideOverlayPanel()
                    displayedEntries = emptyList()
                } else if (e.keyCode == KeyEvent.VK_TAB && selected != null) {
                    e.consume()
                    insertSelectedEntry(selectedEntryIndex)
                }
            }
        })
    }

    private fun buildInputPanel(): JComponent {

        val baseInputPanel = JPanel(BorderLayout()).apply {
            border = BorderFactory.createEmptyBorder(8, 8, 8, 8)
        }

        // Attachment row: the add button attaches only the first file the user picks, and attached
        // files scroll vertically.
        if (Feature.Type.CHAT_FILES_ATTACH.isEnabled) {
            // === Блок вложений ===
            val panel = JPanel(BorderLayout()).apply {
                isOpaque = false
            }

            val addFileButton = RoundedButton(TellaVanIcons.add, background = ChatUtils.COMPONENT_BACKGROUND_COLOR).apply {
                toolTipText = "Add file to context"
                addActionListener {
                    ChatUtils.selectFiles(project).firstOrNull()?.let { codeFilesPanel.addFile(it) }
                }
            }
            panel.add(addFileButton, WEST)

            val scrollPane = JBScrollPane(codeFilesPanel).apply {
                border = BorderFactory.createEmptyBorder()
                verticalScrollBarPolicy  = ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS
                horizontalScrollBarPolicy = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER

                horizontalScrollBar.isOpaque = false
                verticalScrollBar.unitIncrement = 16
            }

            panel.add(scrollPane, CENTER)

            panel.border = JBUI.Borders.emptyBottom(8)

            baseInputPanel.add(panel, BorderLayout.NORTH)
        }

        sendButton.toolTipText = SEND_HOVER_TEXT
        // When the panel is idle and the text is not blank, this sends with a non-forced snippet,
        // and Ctrl or Meta on the click sets metaDown. When busy, the button interrupts the
        // request.
        sendButton.addActionListener {
            if (isIdle()) {
                if (textArea.text.isNotBlank()) {
                    sendMessage(
                        text = textArea.text,
                        codeSnippet = ChatUtils.getSnippet(project, false),
                        metaDown = (it.modifiers and (ActionEvent.CTRL_MASK or ActionEvent.META_MASK)) != 0
                    )
                }
            } else {
                interrupt()
            }
        }

        // Fills the content layer with the message list. init has already placed contentPanel in
        // layeredPane.
        contentPanel.add(messageScrollPane)

        textArea.add(spinner)

        // Binds the key handler once up front, so Enter works before any dropdown has been shown.
        bindTextAreaListeners()

        val textAreaLayout = RoundedPanel(
            arcSize = 8,
            background = ChatUtils.COMPONENT_BACKGROUND_COLOR,
            borderColor = null
        )

        val innerPanel = JPanel(BorderLayout()).apply {
            add(textAreaScrollPane, BorderLayout.CENTER)
        }

        textAreaLayout.add(innerPanel, BorderLayout.CENTER)

        // On every edit, the overlay is re-evaluated and the input's preferred height is
        // recomputed with textArea.calcHeight(2, 10).
        textArea.document.addDocumentListener(object : DocumentAdapter() {
            override fun textChanged(e: DocumentEvent) {
                showOverlayIfNeeded(textArea.text)

                textAreaScrollPane.preferredSize = Dimension(
                    textAreaScrollPane.width,
                    textArea.calcHeight(2, 10)
                )

                textArea.revalidate()
            }
        })

        val bottomPanel = JPanel(BorderLayout()).apply {
            border = BorderFactory.createEmptyBorder(8, 0, 0, 0)
        }


        val leftPanel = JPanel(BorderLayout())

        // The @Reference button exists only when CHAT_FILES is enabled.
        if (Feature.Type.CHAT_FILES.isEnabled) {
            leftPanel.add(buildReferencePanel(), EAST)
        }
        bottomPanel.add(leftPanel, WEST)

        val rightPanel = JPanel(BorderLayout())
        rightPanel.add(buildWithCodebasePanel(), WEST)
        rightPanel.add(Box.createHorizontalStrut(4), CENTER)
        rightPanel.add(sendButton, EAST)

        bottomPanel.add(rightPanel, EAST)

        baseInputPanel.add(textAreaLayout, CENTER)
        baseInputPanel.add(bottomPanel, SOUTH)

        return baseInputPanel
    }

    /**
     * Clicking appends "@", with a leading space when there is already text. The document listener
     * then opens the file dropdown.
     */
    private fun buildReferencePanel(): JPanel {

        val header = RoundedPanel(
            layout = FlowLayout(FlowLayout.CENTER , 4, 0 ),
            arcSize = 0,
            background = ChatUtils.COMPONENT_BACKGROUND_COLOR,
            outlined = true,
        ).apply {
            isOpaque = false
            border = BorderFactory.createEmptyBorder(7, 0, 0, 0)
        }

        val textLabel = JLabel("@Reference").apply {
            font = font.deriveFont(13f)
        }

        header.add(textLabel)

        header.preferredSize = Dimension(88, 14)
        header.maximumSize = header.preferredSize

        header.addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent) {
                appendUserInput(text = "${if (textArea.text.isNotEmpty()) " " else ""}@")
            }
        })

        return header
    }

    /**
     * Clicking sends the current text with ChatUtils.getSnippet(project) and metaDown=true. It
     * does nothing while a request runs or while the text is blank. The shortcut icon depends on
     * the platform.
     */
    private fun buildWithCodebasePanel(): JPanel {
        val header = RoundedPanel(
            layout = FlowLayout(FlowLayout.CENTER , 4, 0 ),
            arcSize = 0,
            background = ChatUtils.COMPONENT_BACKGROUND_COLOR,
            outlined = true,
        ).apply {
            isOpaque = false
            border = BorderFactory.createEmptyBorder(7, 0, 0, 0)
        }

        val shortcutIcon = when (PluginUtils.getPlatform()) {
            PluginUtils.Platform.MacOS -> TellaVanIcons.command
            PluginUtils.Platform.Linux -> TellaVanIcons.control
            PluginUtils.Platform.Windows -> TellaVanIcons.control
        }
        val shortcutIconLabel = JLabel(shortcutIcon).apply {
            preferredSize = Dimension(16, 12)
        }
        header.add(shortcutIconLabel)

        val undoLeft = JLabel(TellaVanIcons.undoLeft).apply {
            preferredSize = Dimension(12, 12)
        }
        header.add(undoLeft)

        val textLabel = JLabel("Codebase").apply {
            font = font.deriveFont(13f)
        }

        header.add(textLabel)

        header.preferredSize = Dimension(110, 14)
        header.maximumSize = header.preferredSize

        header.addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent) {
                if (isIdle()) {
                    if (textArea.text.isNotBlank()) {
                        sendMessage(
                            text = textArea.text,
                            codeSnippet = ChatUtils.getSnippet(project),
                            metaDown = true
                        )
                    }
                }
            }
        })

        return header
    }

    /**
     * A slash command is tried first, then an @ file lookup, and otherwise the overlay is hidden.
     * Any slash branch that does not return falls through to the @ check.
     */
    private fun showOverlayIfNeeded(input: String) {
        displayedFiles = listOf()
        if (input.startsWith("/")) {
            showOverlayPanel()
            val commandParts = ChatCommandUtils.parse(input)
            // argIndex is the number of parsed parts minus one, plus one if the input ends with
            // whitespace. For example, 2 parts with a trailing space gives 2, which points past
            // the last typed part.
            val argIndex = commandParts.size - 1 + if (input.lastOrNull()?.isWhitespace() == true) 1 else 0
            // Still typing the command word: every command name for the editor language is
            // offered, and the query is the text without its "/".
            if (argIndex == 0) {
                val entries = service<ChatCommandService>()
                    .getNames(getLanguage())
                    .map { DropdownEntity(it) }

                fillDropdownPanel(entries, textArea.text.dropPrefix("/"), title = "Commands")
                return
            } else {
                // Argument choices are offered only when parameters are enabled, exactly one
                // command matches the first part, the argument at argIndex-1 exists and it has
                // choices. Emptiness is checked with getChoices(), but the entries come from
                // getChoices(language).
                if (service<ChatSettingsService>().settings.commandParamsEnabled) {
                    service<ChatCommandService>()
                        .match(commandParts[0])
                        .let { matched ->
                            if (matched.size == 1) {
                                val command = matched[0]
                                val argument = command.getInlineArguments().getOrNull(argIndex - 1)
                                if (argument != null) {
                                    val language = getLanguage()
                                    val choices = argument.getChoices()
                                    if (choices.isNotEmpty()) {
                                        val query = commandParts.drop(argIndex).joinToString(" ")
                                        val entries = argument.getChoices(language).map { DropdownEntity(it) }
                                        fillDropdownPanel(entries, query, title = argument.getDescription())
                                        return
                                    }
                                }
                            }
                        }
                }
            }
        }

        // The file dropdown needs an "@", the CHAT_FILES feature and fewer than 10 attached files.
        // It matches on the text after the last "@", filters by name prefix ignoring case, drops
        // gitignored files and keeps 10 at most.
        if (input.contains("@") && Feature.Type.CHAT_FILES.isEnabled && codeFilesPanel.getFileCount() < 10) {
            showOverlayPanel()
            val query = textArea.text.substringAfterLast("@")
            val allFiles = VfsUtils.getAllProjectFiles(project)
                .filter { it.name.lowercase().startsWith(query.lowercase()) }

            displayedFiles = GitignoreProvider.filterByGitignore(project, allFiles).take(10)

            val entries = displayedFiles.map {
                DropdownEntity(
                    label = it.name,
                    description = it.path.dropPrefix(project.basePath.orEmpty())
                )
            }

            fillDropdownPanel(entries, query, title = "Files")
            return
        }

        // With no trigger, the overlay is removed and the command entries are cleared, so Enter
        // sends the message.
        hideOverlayPanel()
        displayedEntries = listOf()
    }

    /**
     * Returns the UI to its ready state and drops the job reference, which makes isIdle true.
     */
    private fun setIdle() {
        spinner.isVisible = false
        textArea.isEnabled = true
        textArea.requestFocusInWindow()
        sendButton.icon = TellaVanIcons.send
        sendButton.toolTipText = SEND_HOVER_TEXT
        sendMessageJob = null
    }

    /**
     * Called on the EDT for each reply chunk. A message whose id already exists is replaced in
     * place, which is how streamed text grows; any other message is appended as a new component.
     * User-role messages are ignored.
     */
    private fun onMessage(message: ChatMessage, messagePosition: ChatRequestService.MessagePosition) {
        if (message.role == ChatMessage.Role.USER) {
            logger.warn("Unexpected message (ignored): $message")
            return
        }
        var index = getChat().messages.indexOfFirst { it.id == message.id }

        if (index > -1) {
            getChat().messages[index] = message
            messageList.updateMessage(message)

        } else {
            getChat().add(message)

            val messageComponent = ChatMessageComponent(
                project = project,
                message = message,
                code =  message.code,
                language = message.language,
                codeSnippet = message.codeSnippet,
                isLast = messagePosition.isLast,
                context = message.context ?: emptyList()
            ).apply {
                setFontSize(service<ChatSettingsService>().settings.fontSize)
            }

            messageList.addMessage(messageComponent, false)
        }

        project.service<ChatHistoryService>().markModified()
        messageList.refreshGroup()
        messageList.scrollToTheEnd()
    }

    /**
     * Cancels any request in flight. Its onComplete then sees a cancelled job and skips saving.
     */
    override fun dispose() {
        sendMessageJob?.cancel()
        messageList.clear()
    }

    companion object {
        private val logger: Logger = Logger.getInstance(ChatPanel::class.java)

        const val INTERRUPT_HOVER_TEXT = "Enter: interrupt message"
        /**
         * Built lazily for the platform. The "<br>" tags separate the lines in the tooltip's HTML.
         */
        val SEND_HOVER_TEXT: String by lazy {
            val modifier = when (PluginUtils.getPlatform()) {
                PluginUtils.Platform.MacOS -> "Command"
                PluginUtils.Platform.Linux -> "Ctrl"
                PluginUtils.Platform.Windows -> "Ctrl"
            }
            "Enter: send message<br>$modifier + Enter: send message with codebase<br>Shift+Enter: new line"
        }

        const val NEW_CHAT_BUTTON_TIP = "New chat"
        const val EXPORT_CHAT_BUTTON_TIP = "Export chat"
        const val CLEAR_CHAT_BUTTON_TIP = "Clear chat"
        const val SAVED_CHATS_BUTTON_TIP = "Saved chats"
        const val SETTINGS_BUTTON_TIP = "Chat settings"
    }
}
