/*
 * Builds one chat message as a Swing panel: an HTML text area for the message, an embedded code
 * editor for an assistant reply's code, and an optional horizontal strip of context snippets. The
 * outer component owns the code editor panel and releases it in dispose, so the owner must dispose
 * this component when the message is removed. Streaming text and code reach the panels through
 * updateMessage and updateCode. The code panel's buttons insert, copy, diff or save the shown code
 * and bump usage counters on both the message and ChatCallEventService.
 */
package com.syderix.sberai.widget.toolWindow.chat

import com.intellij.diff.DiffContentFactory
import com.intellij.diff.DiffManager
import com.intellij.diff.requests.SimpleDiffRequest
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.FileTypes
import com.intellij.openapi.fileTypes.PlainTextFileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.testFramework.LightVirtualFile
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.components.panels.HorizontalLayout
import com.intellij.ui.components.panels.NonOpaquePanel
import com.intellij.ui.components.panels.VerticalLayout
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import com.syderix.sberai.completion.inline.listeners.diff.DiffContentManager
import com.syderix.sberai.service.chat.model.ChatMessage
import com.syderix.sberai.service.chat.model.ChatRequest
import com.syderix.sberai.service.chat.model.CodeSnippet
import com.syderix.sberai.service.logging.session.ChatCallEventService
import com.syderix.sberai.service.logging.session.ChatCallEventService.ChatCallEventEnum
import com.syderix.sberai.service.settings.model.Feature.Type
import com.syderix.sberai.service.statistics.CharSource
import com.syderix.sberai.service.statistics.StatisticsKey
import com.syderix.sberai.util.LanguageFileTypeQualifier
import com.syderix.sberai.util.string.StringUtils
import com.syderix.sberai.widget.TellaVanIcons
import com.syderix.sberai.widget.common.button.RoundedButton
import com.syderix.sberai.widget.toolWindow.chat.util.ChatFileUtils
import com.syderix.sberai.widget.toolWindow.chat.util.ChatUtils
import com.syderix.sberai.widget.toolWindow.chat.util.ChatUtils.ASSISTANT_BACKGROUND_COLOR
import java.awt.BorderLayout
import java.awt.Font
import java.awt.GridLayout
import java.io.File
import java.io.FileWriter
import javax.swing.JPanel
import javax.swing.ScrollPaneConstants
import kotlin.math.min

/**
 * Arguments: code and language may change later through updateCode, while codeSnippet and context
 * are only read while building the panels and buttons.
 */
class ChatMessageComponent(
    val project: Project,
    val message: ChatMessage,
    var code: String?,
    var language: String?,
    private val codeSnippet: CodeSnippet? = null,
    private val showSnippet: Boolean = false,
    private val context: List<ChatRequest.Message.Context>,
) : JPanel(BorderLayout()), Disposable {

    val replyToId: String?
        get() = message.replyToId

    private val messagePanel = ChatMessagePanel()
    /**
     * The file type is fixed from the message and language at construction; ChatCodePanel may
     * later rebuild its editor with a different type detected from the streamed code.
     */
    private val codePanel = ChatCodePanel(LanguageFileTypeQualifier.fileTypeByLanguageOrMessage(message, language))
    private val centerPanel: JPanel = JPanel(VerticalLayout(JBUI.scale(10)))

    private val isSentByUser: Boolean
        get() = this.message.isSentByUser

    init {
        // The code panel is shown only for assistant messages that already have code; user
        // messages never show it, even after updateCode.
        codePanel.isVisible = !isSentByUser && code != null

        centerPanel.border = JBUI.Borders.empty()
        centerPanel.isOpaque = false

        border = JBUI.Borders.empty(8)

        isOpaque = false
        buildCenterPanel()
    }

    fun setFontSize(fontSize: Int) {
        messagePanel.setFontSize(fontSize)
    }

    fun updateMessage(message: String) {
        this.messagePanel.updateMessage(message)
    }

    /**
     * Opens a custom diff tab rather than a standard diff window: the two texts, the prompt and
     * the original file are stored in DiffContentManager under a fresh light file, which is then
     * opened in the editor area. With a null project the method does nothing.
     */
    private fun showDiff(
        project: Project?,
        content1: String,
        content2: String,
        title: String?,
        originalFile: VirtualFile,
        prompt: String
    ) {
        if (project == null) {
            return
        }
        val contentFactory = DiffContentFactory.getInstance()
        val contentLeft = contentFactory.create(content1, PlainTextFileType.INSTANCE)
        val contentRight = contentFactory.create(content2, PlainTextFileType.INSTANCE)

        val diffTitle = title ?: "Diff Viewer"
        val diffRequest = SimpleDiffRequest(diffTitle, contentLeft, contentRight, "Original", "Modified")

        // The request panel is created, given the request and disposed at once, so nothing from it
        // stays on screen.
        val diffPanel = DiffManager.getInstance().createRequestPanel(project, project, null)
        diffPanel.setRequest(diffRequest)
        Disposer.dispose(diffPanel)

        val virtualFile = LightVirtualFile("TellaVan.diff")
        virtualFile.fileType = PlainTextFileType.INSTANCE
        virtualFile.isWritable = true

        // The entry is registered before the file is opened, so whatever handles the opened file
        // can look up its content.
        DiffContentManager.setContentForFile(
            virtualFile,
            DiffContentManager.DiffContentEntity(content1, content2, prompt, originalFile)
        )

        // Opening is deferred to a later event-queue turn via invokeLater, so the tab appears
        // after the current click handler returns.
        ApplicationManager.getApplication().invokeLater {
            val fileEditorManager = FileEditorManager.getInstance(project!!)
            fileEditorManager.openFile(virtualFile, true)
        }
    }

    /**
     * Visibility follows the code value: going from null to text shows the panel, and a null hides
     * it; text replacing text leaves it as it is. Unlike init, this does not check whether the
     * message was sent by the user.
     */
    fun updateCode(code: String?) {
        if (this.code == null && code != null) {
            codePanel.isVisible = true
        } else if (code == null) {
            codePanel.isVisible = false
        }

        this.code = code

        // A null code only hides the panel and keeps the old editor content.
        if (code != null) {
            codePanel.updateCode(code)
        }

        codePanel.revalidate()
        repaint()
    }

    /**
     * Message panel first, then code panel, stacked with a 10-pixel scaled gap; the snippet strip
     * goes to the south edge only when showSnippet is set.
     */
    private fun buildCenterPanel() {
        buildChatMessagePanel()

        centerPanel.add(messagePanel)
        centerPanel.add(codePanel)

        add(centerPanel, BorderLayout.CENTER)

        if (this.showSnippet) {
            val snippetPanel = SnippetPanel(project)

            if (codeSnippet != null) {
                snippetPanel.addSnippet(codeSnippet)
            }

            // Each request context becomes a snippet with -1 as both line bounds, shown after the
            // message's own snippet.
            for (context in context) {
                val content = context.content
                val snippet = CodeSnippet(context.id, -1, -1, content, true)
                snippetPanel.addSnippet(snippet)
            }

            // The scroll pane is added only when at least one snippet was added, so an empty
            // context list adds no empty strip.
            if (snippetPanel.componentCount > 0) {
                val messageScrollPane = JBScrollPane(snippetPanel)
                messageScrollPane.isOpaque = false
                messageScrollPane.viewport.isOpaque = false
                messageScrollPane.border = JBUI.Borders.emptyTop(8)
                // The vertical bar is disabled, so the strip only scrolls sideways when snippets
                // overflow its width.
                messageScrollPane.verticalScrollBarPolicy = ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER
                messageScrollPane.horizontalScrollBarPolicy = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED
                messageScrollPane.horizontalScrollBar.isOpaque = false
                messageScrollPane.verticalScrollBar.unitIncrement = 16
                add(messageScrollPane, BorderLayout.SOUTH)
            }
        }
    }

    private fun buildChatMessagePanel() {
        messagePanel.updateMessage(message.text)

        // Moving the caret to 0 keeps the view at the start of the message instead of wherever the
        // caret was left.
        if (messagePanel.caret != null) {
            messagePanel.setCaretPosition(0)
        }

        messagePanel.revalidate()
        messagePanel.repaint()
    }

    /**
     * Only the code panel holds a resource here (its editor); the message panel is not disposed.
     */
    override fun dispose() {
        Disposer.dispose(codePanel)
    }

    /**
     * Shows code in a real editor over a light in-memory file, with an action button row under it;
     * being inner, it reads the outer code, language, message and snippet at click time.
     */
    inner class ChatCodePanel(fileType: FileType) : JPanel(BorderLayout()), Disposable {

        private var text: String = code ?: ""
        private val virtualFile: VirtualFile = LightVirtualFile("fileName", fileType, text)
        /**
         * If no document exists for the light file, a plain DocumentImpl with the same text is
         * used; every rebuilt editor shares this one document so text survives editor rebuilds.
         */
        private val document: Document = (FileDocumentManager.getInstance().getDocument(virtualFile) ?: DocumentImpl(text))
        private var editor: Editor? = null
        private var editorListener: DocumentListener? = null
        private var lastFileType: FileType? = null
        private val codePanel = JPanel(BorderLayout()).apply {
            isOpaque = false
        }

        init {
            // The document is flagged true under StatisticsKey.IGNORE_DOCUMENT as soon as it
            // exists, before any editor is attached.
            StatisticsKey.IGNORE_DOCUMENT[document] = true;

            val promptPanel = NonOpaquePanel(GridLayout(2, 1))
            add(promptPanel, BorderLayout.NORTH)

            buildEditor(fileType)

            val insertButton = RoundedButton(TellaVanIcons.insert, "Insert", 0, ASSISTANT_BACKGROUND_COLOR)
            insertButton.toolTipText = "Insert code into editor"
            insertButton.addActionListener {
                // Works on the project's currently selected text editor, not on this panel: that
                // editor's selected text is deleted, then this panel's selection (or its whole
                // text when nothing is selected) is inserted at the selection start, all in one
                // undoable write command.
                editor?.project?.let {
                    FileEditorManager.getInstance(it).selectedTextEditor?.apply {
                        getDocument().apply {
                            WriteCommandAction.runWriteCommandAction(it, {
                                deleteString(selectionModel.selectionStart, selectionModel.selectionEnd)
                                val lines = editor?.selectionModel?.selectedText ?: editor?.document?.text ?: ""
                                // The target document is tagged with CharSource.GIGA_CODE just
                                // before the insert, so the inserted characters carry that source.
                                StatisticsKey.CHAR_SOURCE_KEY[this] = CharSource.GIGA_CODE;
                                insertString(selectionModel.selectionStart, lines);

                                incCopyCounters(ChatCallEventEnum.INSERT_QUANTITY, lines);
                                message.insertCount += 1;
                            })
                        }
                    }
                }
            }

            val copyButton = RoundedButton(TellaVanIcons.copy, "Copy", 0, ASSISTANT_BACKGROUND_COLOR)
            copyButton.toolTipText = "Copy code to clipboard"
            copyButton.addActionListener {
                // The counters see the same text that is copied: the selection if any, else the
                // full editor text; with no editor the counters are skipped because the text is
                // null.
                val lines = if (editor?.selectionModel?.selectedText != null) {
                    editor?.selectionModel?.selectedText
                } else {
                    editor?.document?.text
                }
                incCopyCounters(ChatCallEventEnum.COPY_QUANTITY, lines);
                message.copyCount += 1;

                editor?.let {
                    val text = it.selectionModel.selectedText ?: it.document.text
                    ChatUtils.copyToClipboard(text)
                }
            }

            val diffButton = RoundedButton(TellaVanIcons.diff, "Diff", 0, ASSISTANT_BACKGROUND_COLOR)
            diffButton.toolTipText = "Show diff"
            diffButton.addActionListener {
                editor?.project?.let {
                    val instance = LocalFileSystem.getInstance()
                    // A missing snippet path becomes an empty string; when the path finds no local
                    // file, the chat's own light file stands in as the original.
                    val path = codeSnippet?.filePath ?: ""
                    val originalFile = instance.findFileByPath(path) ?: virtualFile
                    val originalDocument = FileDocumentManager.getInstance().getDocument(originalFile)
                    val content1 = if (originalDocument != null) {
                        // Lines of the original file covered by the snippet
                        val lines = originalDocument.text.lines()
                        codeSnippet?.let {
                            val from = if (it.isFullFile) {
                                0
                            } else {
                                it.from
                            }
                            val to = if (it.isFullFile) {
                                // For a full-file snippet the end bound is the original file's
                                // line count.
                                lines.size
                            } else {
                                it.to
                            }
                            lines.subList(min(from, lines.size), min(to, lines.size)).joinToString("\n")
                        } ?: this@ChatMessageComponent.message.codeSnippet?.code ?: ""
                    } else {
                        // With no document for the original file, the left side falls back to the
                        // stored snippet code, then the message's snippet code, then empty.
                        codeSnippet?.code ?: this@ChatMessageComponent.message.codeSnippet?.code ?: ""
                    }
                    val content2 = code ?: message.code ?: ""
                    showDiff(it, content1, content2, "Diff", originalFile, "")
                }
            }

            val buttonPanel = JPanel(HorizontalLayout(JBUI.scale(0)))
            buttonPanel.border = JBUI.Borders.emptyTop(8)
            buttonPanel.isOpaque = false

            buttonPanel.add(insertButton)
            buttonPanel.add(copyButton)

            // Diff is offered only when the DIFF feature is on and some snippet exists to compare
            // against.
            if (Type.DIFF.isEnabled && (codeSnippet != null || message.codeSnippet != null)) {
                buttonPanel.add(diffButton)
            }

            if (Type.CHAT_SAVE_TO_FILE.isEnabled) {
                val saveButton = RoundedButton(TellaVanIcons.save, "Save", 0, ASSISTANT_BACKGROUND_COLOR)
                saveButton.toolTipText = "Save code to file"
                saveButton.addActionListener {
                    val code = code ?: ""
                    // The chooser receives the last detected file type, so it can offer a matching
                    // name; a cancelled choice writes nothing.
                    val file = ChatFileUtils.chooseFileName(code, lastFileType, project)
                    if (file != null) {
                        // The counters and save count are bumped before the write, so they still
                        // rise if writing then fails.
                        FileWriter(File(file.file.path)).use { writer ->
                            incCopyCounters(ChatCallEventEnum.NEW_FILE_QUANTITY, this@ChatMessageComponent.code);
                            message.saveCount += 1;

                            writer.write(this@ChatMessageComponent.code ?: "")
                        }
                    }
                }
                buttonPanel.add(saveButton)
            }

            codePanel.add(buttonPanel, BorderLayout.SOUTH)

            add(codePanel, BorderLayout.CENTER)

            isOpaque = false
        }

        /**
         * Records one event of the given kind plus the line and character counts of the text; a
         * null text records nothing at all.
         */
        private fun incCopyCounters(quantityKind: ChatCallEventEnum, text: String?) {
            if (null == text) {
                return
            }

            ChatCallEventService.increment(quantityKind)
            ChatCallEventService.increment(ChatCallEventEnum.COPY_LINES, StringUtils.countLinesForMetric(text).toLong())
            ChatCallEventService.increment(ChatCallEventEnum.COPY_CHARS, text.length.toLong())
        }

        fun updateCode(updatedCode: String) {
            // The text is replaced inside a write action since the editor document cannot be
            // changed outside one.
            ApplicationManager.getApplication().runWriteAction(Runnable { document.setText(updatedCode) })
            val fileType = LanguageFileTypeQualifier.fileTypeByLanguageOrCode(updatedCode, language)
            // The editor is rebuilt only when detection yields a new, non-plain-text type, so a
            // partial snippet that detects as plain text never replaces an already highlighted
            // editor.
            if (fileType != lastFileType && fileType != FileTypes.PLAIN_TEXT) {
                buildEditor(fileType)
            }
            this.invalidate()
        }

        /**
         * Any previous editor is fully torn down first (component, listener, editor release) so
         * that swapping file types leaves one editor and one listener on the shared document.
         */
        private fun buildEditor(fileType: FileType) {
            lastFileType = fileType
            if (editor != null) {
                codePanel.remove(editor!!.component)
                editorListener?.let { document.removeDocumentListener(it) }
                editorListener = null
                EditorFactory.getInstance().releaseEditor(editor!!)
                editor = null
            }

            // Created as a non-viewer editor on the shared document, so text set through
            // updateCode appears in whichever editor is current.
            @Suppress("DEPRECATION")
            editor = EditorFactory.getInstance().createEditor(document, project, fileType, false).apply {
                ChatUtils.markEditor(this)

                val listener = object : DocumentListener {
                    // Repaints the editor component after each document change, so streamed code
                    // shows at once.
                    override fun documentChanged(event: DocumentEvent) {
                        component.repaint()
                    }
                }
                editorListener = listener
                document.addDocumentListener(listener)

                // Settings keep the embedded editor compact: no line numbers, markers, folding
                // outline or extra trailing lines.
                settings.apply {
                    isVirtualSpace = false
                    isLineMarkerAreaShown = false
                    isIndentGuidesShown = true
                    isLineNumbersShown = false
                    isFoldingOutlineShown = false
                    additionalLinesCount = 0
                    isCaretRowShown = true
                    isAnimatedScrolling = true
                }

                codePanel.add(component, BorderLayout.CENTER)
            }
        }

        /**
         * Releases the current editor; it is not called by anything in this panel itself, only by
         * the outer dispose.
         */
        override fun dispose() {
            if (editor != null) {
                EditorFactory.getInstance().releaseEditor(editor!!)
            }
        }
    }

    /**
     * The HTML body is the raw message text, and font size changes go through the inherited font
     * property read by bodyFont.
     */
    inner class ChatMessagePanel : MyHtmlPanel() {

        private var message = ""

        override val body: String
            get() = if (StringUtil.isEmpty(message)) "" else message

        override val bodyFont: Font
            get() = this.font

        fun setFontSize(fontSize: Int) {
            font = UIUtil.getLabelFont().deriveFont(Font.PLAIN, fontSize.toFloat())
        }

        /**
         * Re-rendering happens only when the text actually differs, so repeated identical updates
         * during streaming cost nothing.
         */
        fun updateMessage(newMessage: String) {
            if (this.message != newMessage) {
                this.message = newMessage
                update()
            }
        }
    }
}
