/*
 * Shows one code fragment of an agent chat message inside a ChatCodePanel, whose header this class
 * builds with a language label and insert, copy and, behind feature flags, diff and save buttons.
 * The code, file type and project are read through getters on each access, so button handlers act
 * on whatever update last stored, not on the constructor values. update swaps the fragment and
 * refreshes or hides the code panel. The code panel is registered as a Disposer child of this
 * component, so disposing this component also disposes it, even though dispose here does nothing
 * itself. Every user action reports a telemetry event tagged with messageId.
 */
package com.syderix.sberai.widget.toolWindow.agent.component.message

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
import com.syderix.sberai.client.chat.model.MessageFragment
import com.syderix.sberai.metrics.commitcontrib.AiChangeEventRecorder
import com.syderix.sberai.service.logging.model.telemetry.ChatTelemetry
import com.syderix.sberai.service.settings.model.Feature
import com.syderix.sberai.util.LanguageFileTypeQualifier
import com.syderix.sberai.widget.TellaVanBundle
import com.syderix.sberai.widget.TellaVanIcons
import com.syderix.sberai.widget.TellaVanStyle
import com.syderix.sberai.widget.common.CornerLocation
import com.syderix.sberai.widget.common.RoundedPanel
import com.syderix.sberai.widget.common.button.RoundedButton
import com.syderix.sberai.widget.toolWindow.chat.ChatCodePanel
import com.syderix.sberai.widget.toolWindow.chat.FragmentComponent
import com.syderix.sberai.widget.toolWindow.chat.util.ChatFileUtils
import com.syderix.sberai.widget.toolWindow.chat.util.ChatUtils
import com.syderix.sberai.widget.toolWindow.chat.util.CodeDiffContent
import com.syderix.sberai.widget.toolWindow.chat.util.DiffUtils
import java.awt.BorderLayout
import java.io.File
import java.io.FileWriter
import javax.swing.JPanel

class AgentCodeFragmentComponent(
    project: Project,
    val messageId: String,
    var fragment: CodeFragment,
) : JPanel(BorderLayout()), Disposable, FragmentComponent {

    /**
     * Read from the current fragment on every access; after update it returns the new content.
     */
    private val code: String
        get() = fragment.content

    /**
     * Delegates to the code panel, so it follows the type last given to updateCode rather than the
     * one computed at construction.
     */
    private val fileType: FileType
        get() = codePanel.fileType

    /**
     * Taken from the code panel; the constructor parameter of the same name is only used to build
     * that panel.
     */
    private val project: Project
        get() = codePanel.project

    /**
     * createHeader is passed as a function reference, so the code panel calls it with its own
     * editor when it builds its header. An empty fragment starts with the panel hidden.
     */
    private val codePanel = ChatCodePanel(
        project,
        LanguageFileTypeQualifier.fileTypeByLanguage(fragment.language),
        code,
        this::createHeader
    ).apply {
        isVisible = code.isNotEmpty()
        Disposer.register(this@AgentCodeFragmentComponent, this)
    }

    private val centerPanel = JPanel(VerticalLayout(JBUI.scale(10))).apply {
        border = JBUI.Borders.empty()
        isOpaque = false
    }

    init {
        border = JBUI.Borders.empty(8, 0)
        isOpaque = false
        centerPanel.add(codePanel)
        add(centerPanel, BorderLayout.CENTER)
    }

    override fun update(fragment: MessageFragment) {
        check(fragment is CodeFragment) { "Wrong fragment!" }
        // An equal fragment is ignored, so repeated identical updates cause no relayout. If the
        // new content is empty, the panel is hidden and updateCode is skipped, so it keeps the old
        // text until non-empty content arrives.
        if (this.fragment != fragment) {
            this.fragment = fragment
            codePanel.isVisible = code.isNotEmpty()
            if (codePanel.isVisible) {
                codePanel.updateCode(code, LanguageFileTypeQualifier.fileTypeByLanguage(fragment.language))
            }
            codePanel.revalidate()
            repaint()
        }
    }

    override fun setFontSize(fontSize: Int) {
        // TODO Update fontSize
    }

    override fun dispose() {}

    internal fun createHeader(
        editor: EditorEx,
        fileType: FileType,
        floating: Boolean
    ): RoundedPanel {
        // A floating header gets no rounded corners and radius 0; otherwise only the top corners
        // are rounded with radius 16.
        val headerPanel = RoundedPanel(
            layout = HorizontalLayout(JBUI.scale(0), 0, 2, null),
            borderColor = editor.backgroundColor,
            cornerLocation = if (floating) CornerLocation.NONE else CornerLocation.TOP,
            borderInsets = JBUI.emptyInsets(),
            radius = if (floating) 0 else 16
        ).apply {
            isOpaque = false
        }
        // Add file type icon and name
        val fileIcon = (fileType.icon ?: AllIcons.FileTypes.Any_type)
            .let { fileIcon ->
                val scale = 0.9f
                IconUtil.scale(fileIcon, editor.component, scale)
            }
        // For language file types the language's display name is shown instead of the file type's
        // own name.
        val languageName = if (fileType is LanguageFileType) {
            fileType.language.displayName
        } else {
            fileType.displayName
        }

        val fileLabel = JBLabel(languageName, fileIcon, JBLabel.LEFT).apply {
            font = TellaVanStyle.fonts.small
            border = JBUI.Borders.emptyLeft(8)
        }

        headerPanel.add(fileLabel, HorizontalLayout.LEFT)

        // Add action buttons
        val insertButton = createInsertButton(editor)
        headerPanel.add(insertButton, HorizontalLayout.RIGHT)

        val copyButton = createCopyButton(editor)
        headerPanel.add(copyButton, HorizontalLayout.RIGHT)

        // Feature flags are checked only when the header is built, so an existing header keeps its
        // button set if a flag changes later.
        if (Feature.DIFF.isEnabled()) {
            val diffButton = createDiffButton(editor, fileType)
            headerPanel.add(diffButton, HorizontalLayout.RIGHT)
        }

        if (Feature.CHAT_SAVE_TO_FILE.isEnabled()) {
            val saveButton = createSaveButton(editor)
            headerPanel.add(saveButton, HorizontalLayout.RIGHT)
        }

        return headerPanel
    }

    private fun createSaveButton(editor: EditorEx): RoundedButton {
        val saveButton = ChatUtils.createToolbarButton(TellaVanIcons.save, editor.component)
        saveButton.toolTipText = TellaVanBundle.message("giga.code.chat.message.save.button.tooltip")
        saveButton.addActionListener {
            val code = code
            val fileType = fileType
            // Reads the code at click time. A null result from the file chooser means nothing is
            // written and no telemetry is sent. Otherwise the chosen file's content is replaced
            // with the whole code.
            val wrapper = ChatFileUtils.chooseFileName(
                code,
                fileType,
                project,
            )
            if (wrapper != null) {
                FileWriter(File(wrapper.file.path)).use {
                    it.write(code)
                }
                ChatTelemetry.fireSavedToFile(messageId, code)
            }
        }
        return saveButton
    }

    private fun createDiffButton(
        editor: EditorEx, fileType: FileType
    ): RoundedButton {
        val diffButton = ChatUtils.createToolbarButton(TellaVanIcons.diff, editor.component)
        diffButton.toolTipText = TellaVanBundle.message("giga.code.chat.message.diff.button.tooltip")
        diffButton.addActionListener {
            // Does nothing, and sends no telemetry, when the editor has no project or the fragment
            // yields no original snippet to compare against the current code.
            editor.project?.let { project ->
                fragment.getOriginalSnippet(project)?.let { codeSnippet ->
                    ChatTelemetry.fireShowDiff(messageId)
                    DiffUtils.showDiff(project, CodeDiffContent(codeSnippet, code, fileType))
                }
            }
        }
        return diffButton
    }

    private fun createCopyButton(editor: EditorEx): RoundedButton {
        val copyButton = ChatUtils.createToolbarButton(TellaVanIcons.copy, editor.component)
        copyButton.toolTipText = TellaVanBundle.message("giga.code.chat.message.copy.button.tooltip")
        copyButton.addActionListener {
            // Copies only the selected text when the user has selected part of the snippet,
            // otherwise the whole snippet.
            val lines = editor.selectionModel.selectedText ?: editor.document.text
            ChatUtils.copyToClipboard(lines)
            ChatTelemetry.fireCodeCopiedToClipboard(messageId, lines)
        }
        return copyButton
    }

    private fun createInsertButton(editor: EditorEx): RoundedButton {
        val insertButton = ChatUtils.createToolbarButton(TellaVanIcons.insert, editor.component)
        insertButton.toolTipText = TellaVanBundle.message("giga.code.chat.message.insert.button.tooltip")
        insertButton.addActionListener {
            val editorManager = FileEditorManager.getInstance(project)

            // Targets the editor that is currently selected in the project, not this snippet's
            // editor; if none is open, the click does nothing.
            editorManager.selectedTextEditor?.let { focusedEditor ->
                focusedEditor.document.let { document ->
                    val start = focusedEditor.selectionModel.selectionStart
                    val end = focusedEditor.selectionModel.selectionEnd

                    // With no selection, start equals end (the caret offset), so oldText is empty
                    // and the deletion below removes nothing, which makes this a plain insert.
                    // With a selection from 10 to 25, those 15 characters are kept as oldText and
                    // replaced.
                    val oldText = if (end > start) {
                        document.getText(TextRange(start, end))
                    } else ""
                    val lines = editor.selectionModel.selectedText ?: editor.document.text

                    // Deletion and insertion run in one write command, so the document is changed
                    // under the write lock and the replacement is undone as a single step.
                    WriteCommandAction.runWriteCommandAction(project) {
                        document.deleteString(start, end)
                        document.insertString(start, lines)
                    }

                    // The change is recorded only when the document is backed by a file with a
                    // path. Telemetry below is sent either way.
                    FileDocumentManager.getInstance().getFile(document)?.path?.let {
                        AiChangeEventRecorder.recordAskChange(project, it, lines, oldText)
                    }
                    ChatTelemetry.fireCodeInserted(messageId, lines)
                }
            }
        }
        return insertButton
    }
}
