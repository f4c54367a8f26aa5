/*
 * Shows one code fragment of a chat message in a ChatCodePanel, topped by a header with insert,
 * copy, save and, when enabled, diff buttons. The panel's header callback builds that header from
 * the panel's own editor. The button listeners read the mutable code field and call the fragment
 * and codeSnippet lambdas only at click time, so content streamed in through update() is what each
 * action uses. Each action increments a counter on the CodeFragment and sends telemetry and log
 * events.
 */
package com.syderix.sberai.widget.toolWindow.chat

import com.intellij.icons.AllIcons
import com.intellij.openapi.Disposable
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.LanguageFileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.TextRange
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.panels.HorizontalLayout
import com.intellij.ui.components.panels.VerticalLayout
import com.intellij.util.IconUtil
import com.intellij.util.ui.JBUI
import com.syderix.sberai.client.chat.model.CodeFragment
import com.syderix.sberai.client.chat.model.CodeSnippet
import com.syderix.sberai.client.chat.model.MessageFragment
import com.syderix.sberai.metrics.commitcontrib.AiChangeEventRecorder
import com.syderix.sberai.service.logging.model.telemetry.ChatDumpEventType
import com.syderix.sberai.service.logging.model.telemetry.ChatTelemetry
import com.syderix.sberai.service.settings.model.Feature
import com.syderix.sberai.util.LanguageFileTypeQualifier
import com.syderix.sberai.widget.TellaVanBundle
import com.syderix.sberai.widget.TellaVanIcons
import com.syderix.sberai.widget.TellaVanStyle
import com.syderix.sberai.widget.common.CornerLocation
import com.syderix.sberai.widget.common.RoundedPanel
import com.syderix.sberai.widget.common.button.RoundedButton
import com.syderix.sberai.widget.toolWindow.chat.util.ChatFileUtils
import com.syderix.sberai.widget.toolWindow.chat.util.ChatUtils
import com.syderix.sberai.widget.toolWindow.chat.util.CodeDiffContent
import com.syderix.sberai.widget.toolWindow.chat.util.DiffUtils
import java.awt.BorderLayout
import java.io.File
import java.io.FileWriter
import java.nio.file.Path
import java.util.UUID
import javax.swing.JPanel
import javax.swing.SwingConstants

/**
 * fragment and codeSnippet are suppliers, not values, so each click reads their current state;
 * language is never reassigned and serves as the fallback when an update carries no language.
 */
class CodeFragmentComponent(
    private val project: Project,
    private val messageId: UUID,
    private var code: String,
    private var language: String,
    private val fragment: () -> CodeFragment,
    private val codeSnippet: () -> CodeSnippet?,
    private val logEvent: (ChatDumpEventType) -> Unit,
) : JPanel(BorderLayout()), Disposable, FragmentComponent {

    /**
     * The trailing lambda is the header factory that ChatCodePanel calls with its editor, resolved
     * file type and floating flag.
     */
    private val codePanel: ChatCodePanel = ChatCodePanel(
        project,
        LanguageFileTypeQualifier.fileTypeByLanguage(language),
        code,
    ) { editor, fileType, floating ->
        createCodeFragmentHeader(editor, fileType, floating)
    }.also {
        // A fragment with no content yet, e.g. an empty string at the start of streaming, stays
        // hidden until update() brings text.
        it.isVisible = code.isNotEmpty()
        // This ties the panel's disposal to this component, whose own dispose does nothing.
        Disposer.register(this, it)
    }

    private val centerPanel = JPanel(VerticalLayout(JBUI.scale(10))).apply {
        border = JBUI.Borders.empty()
        isOpaque = false
    }

    /**
     * Reads the panel's type on each access, so saving uses whatever type the last updateCode set.
     */
    private val fileType: FileType
        get() = codePanel.fileType

    init {
        border = JBUI.Borders.empty(8, 0)
        isOpaque = false

        buildCenterPanel()
    }

    /**
     * Does nothing unless the content changed. The language comes from the fragment, or the
     * constructor value if that is null: with fragment.language null and "kotlin" given at
     * construction, the file type is looked up for "kotlin". When content becomes empty, the panel
     * is hidden but keeps its old text.
     */
    override fun update(fragment: MessageFragment) {
        if (fragment !is CodeFragment) error("Wrong fragment!")
        if (code != fragment.content) {
            code = fragment.content
            codePanel.isVisible = code.isNotEmpty()
            if (codePanel.isVisible) {
                val language = fragment.language ?: this.language
                codePanel.updateCode(code, LanguageFileTypeQualifier.fileTypeByLanguage(language))
            }
            // Revalidate and repaint so the layout picks up the new visibility and text size.
            codePanel.revalidate()
            repaint()
        }
    }

    private fun buildCenterPanel() {
        centerPanel.add(codePanel)

        add(centerPanel, BorderLayout.CENTER)
    }

    override fun dispose() {
        // no-op for Disposer
    }

    /**
     * A floating header gets square corners; a docked one gets radius-16 rounded top corners.
     */
    fun createCodeFragmentHeader(editor: EditorEx, fileType: FileType, floating: Boolean): RoundedPanel {
        val layout = HorizontalLayout(JBUI.scale(0))

        val panel = RoundedPanel(
            layout = layout,
            borderInsets = JBUI.emptyInsets(),
            backgroundColor = editor.backgroundColor,
            radius = if (floating) 0 else 16,
            cornerLocation = if (floating) CornerLocation.NONE else CornerLocation.TOP,
        )

        panel.isOpaque = false

        val fileIcon = fileType.icon ?: AllIcons.FileTypes.Any_type

        val scaledFileIcon = IconUtil.scale(fileIcon, editor.component, 0.9f)

        // A language file type shows its language name. The fallback type shows the raw language
        // string, or the type's name if that string is empty.
        val languageDisplayName = when {
            fileType is LanguageFileType -> fileType.language.displayName
            fileType == LanguageFileTypeQualifier.FALLBACK_FILE_TYPE ->
                language.takeIf { it.isNotEmpty() }
                    ?: fileType.displayName
            else -> fileType.displayName
        }

        val codeFragment = fragment()

        // A file path wins over the language name: "src/Main.kt" shows as "Main.kt", with the full
        // path as tooltip.
        val text = codeFragment.filePath?.let {
            Path.of(it).fileName.toString()
        } ?: languageDisplayName

        val displayNameLabel = JBLabel(text, scaledFileIcon, SwingConstants.LEFT).apply {
            font = TellaVanStyle.fonts.small
            border = JBUI.Borders.emptyLeft(8)
            toolTipText = codeFragment.filePath
        }

        panel.add(displayNameLabel, HorizontalLayout.LEFT)

        val insertButton = createInsertButton(editor)

        panel.add(insertButton, HorizontalLayout.RIGHT)

        val copyButton = createCopyButton(editor)

        panel.add(copyButton, HorizontalLayout.RIGHT)

        // The snippet is checked here so that the diff listener's !! on codeSnippet() relies on it
        // still being non-null at click time.
        if (Feature.DIFF.isEnabled() && codeSnippet() != null) {
            val diffButton = createDiffButton(editor, fileType)

            panel.add(diffButton, HorizontalLayout.RIGHT)
        }

        if (Feature.CHAT_SAVE_TO_FILE.isEnabled()) {
            val saveButton = createSaveButton(editor)

            panel.add(saveButton, HorizontalLayout.RIGHT)
        }

        return panel;
    }

    /**
     * Does nothing if no file is chosen. Otherwise FileWriter overwrites the chosen file with the
     * code.
     */
    private fun createSaveButton(editor: EditorEx): RoundedButton {
        val saveButton = ChatUtils.createToolbarButton(TellaVanIcons.save, editor.component)
        saveButton.toolTipText = TellaVanBundle.message("giga.code.chat.message.save.button.tooltip")

        saveButton.addActionListener {
            // Captured once so the written text and the telemetry payload match even if update()
            // changes code meanwhile.
            val currentCode = code
            ChatFileUtils.chooseFileName(currentCode, fileType, project)?.let { virtualFile ->
                val file = File(virtualFile.file.path)

                FileWriter(file).use {
                    fragment().saveCount++
                    it.write(currentCode)
                    logEvent(ChatDumpEventType.SAVE_TO_FILE)
                }

                ChatTelemetry.fireSavedToFile(messageId, currentCode)
            }
        }
        return saveButton
    }

    /**
     * Compares the snippet with the current code using the file type passed to the header, not the
     * live fileType property.
     */
    private fun createDiffButton(
        editor: EditorEx,
        fileType: FileType,
    ): RoundedButton {
        val diffButton = ChatUtils.createToolbarButton(TellaVanIcons.diff, editor.component)
        diffButton.toolTipText = TellaVanBundle.message("giga.code.chat.message.diff.button.tooltip")

        diffButton.addActionListener {
            val diffChain = codeSnippet()!!

            // Without a project on the chat editor, neither telemetry nor diff happens.
            val projectIntern = editor.project ?: return@addActionListener

            ChatTelemetry.fireShowDiff(messageId)

            DiffUtils.showDiff(
                projectIntern,
                CodeDiffContent(diffChain, code, fileType),
            )
        }
        return diffButton
    }

    /**
     * Copies the chat editor's selection if any, else its whole document, rather than the code
     * field.
     */
    private fun createCopyButton(editor: EditorEx): RoundedButton {
        val copyButton = ChatUtils.createToolbarButton(TellaVanIcons.copy, editor.component)
        copyButton.toolTipText = TellaVanBundle.message("giga.code.chat.message.copy.button.tooltip")

        copyButton.addActionListener {
            fragment().copyCount++

            val text = editor.selectionModel.selectedText ?: editor.document.text
            ChatUtils.copyToClipboard(text)


            ChatTelemetry.fireCodeCopiedToClipboard(messageId, text)

            logEvent(ChatDumpEventType.COPY)
        }
        return copyButton
    }

    /**
     * Puts the chat editor's selection, or all of its text, into the focused project editor. The
     * text replaces that editor's selection, or goes in at the caret when nothing is selected.
     * With target selection 10..15, those five characters are deleted and the new text is inserted
     * at 10.
     */
    private fun createInsertButton(editor: EditorEx): RoundedButton {
        val insertButton = ChatUtils.createToolbarButton(TellaVanIcons.insert, editor.component)
        insertButton.toolTipText = TellaVanBundle.message("giga.code.chat.message.insert.button.tooltip")
        insertButton.addActionListener {
            val project = editor.project ?: return@addActionListener

            val focusedEditor = FileEditorManager.getInstance(project).selectedTextEditor ?: return@addActionListener

            val document = focusedEditor.document
            val selectionStart = focusedEditor.selectionModel.selectionStart
            val selectionEnd = focusedEditor.selectionModel.selectionEnd

            // The replaced text is kept as the "before" side of the recorded change; it is empty
            // for a plain caret insert.
            val oldText = if (selectionEnd > selectionStart) {
                document.getText(TextRange(selectionStart, selectionEnd))
            } else ""

            val lines = editor.selectionModel.selectedText ?: editor.document.text

            // Document edits need write access, and the command wrapper makes the delete and
            // insert a single undoable step.
            WriteCommandAction.runWriteCommandAction(project) {
                document.deleteString(selectionStart, selectionEnd)
                document.insertString(selectionStart, lines)
            }

            // The change is recorded only for documents backed by a file.
            val filePath = FileDocumentManager.getInstance().getFile(document)?.path
            if (filePath != null) {
                AiChangeEventRecorder.recordAskChange(project, filePath, lines, oldText)
            }

            fragment().insertCount++

            logEvent(ChatDumpEventType.INSERT_INTO_CURRENT_FILE)

            ChatTelemetry.fireCodeInserted(messageId, lines)
        }
        return insertButton
    }

    /**
     * Font size changes are ignored here.
     */
    override fun setFontSize(fontSize: Int) {}
}
