/*
 * Shared helpers for the chat tool window: they tag editors as chat editors, supply theme-aware
 * colors, build dropdown rows and label history dates. They also capture the current selection or
 * the whole file as a CodeSnippet and reopen it with the same lines selected, export a chat as
 * text, pick attachable files and copy text to the clipboard. The object keeps no mutable state of
 * its own, because editor marks live in each editor's user data. Chat dump events are sent only
 * when both the feature flag and the allow-improvements setting are on.
 */
package com.syderix.sberai.widget.toolWindow.chat.util

import com.intellij.openapi.application.WriteAction
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileChooser.FileChooser
import com.intellij.openapi.fileChooser.FileChooserDescriptor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.JBColor
import com.intellij.util.ui.JBUI
import com.syderix.sberai.service.chat.infra.Chat
import com.syderix.sberai.service.chat.infra.ChatSettingsService
import com.syderix.sberai.service.chat.model.ChatMessage
import com.syderix.sberai.service.chat.model.CodeSnippet
import com.syderix.sberai.service.logging.model.event.chat.ChatDumpEvent
import com.syderix.sberai.service.logging.session.ChatDumpEventService
import com.syderix.sberai.service.settings.model.Feature
import com.syderix.sberai.service.statistics.CharSourceTracker
import com.syderix.sberai.util.provider.GitignoreProvider
import com.syderix.sberai.widget.toolWindow.chat.ChatMessageComponent
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.time.LocalDate
import java.time.temporal.WeekFields
import java.util.Locale
import javax.swing.JLabel
import javax.swing.JPanel
import kotlin.math.min

object ChatUtils {

    /**
     * Per-editor user-data key; markEditor only ever stores true under it, and a stored value
     * takes priority over the component check in isChatEditor.
     */
    private val GC_FLAG = Key.create<Boolean>("GIGA_CHAT_FLAG")

    fun isChatEditor(editor: Editor): Boolean {
        val isMessageEditor = editor.component is ChatMessageComponent.ChatMessagePanel
        // A stored flag decides the answer; with no flag, the editor counts as a chat editor only
        // if its component is a ChatMessagePanel.
        return editor.getUserData(GC_FLAG) ?: isMessageEditor
    }

    fun markEditor(editor: Editor) {
        editor.putUserData(GC_FLAG, true)
    }

    val USER_BACKGROUND_COLOR = JBColor(0xF2F2F2, 0x42454B)
    val ACCENT_COLOR = JBColor(0xC084FF, 0xC084FF)
    val ASSISTANT_BACKGROUND_COLOR = JBColor(0xE2E2E2, 0x1E1F22)
    val COMPONENT_BACKGROUND_COLOR = JBColor(0xE2E2E2, 0x42454B)
    val DROP_DOWN_PANEL_COLOR = JBColor(0xE2E2E2, 0x2D2F30)
    val MESSAGE_LIST_COLOR = JBColor(0xFFFFFF, 0x3B3F41)
    val SELECTED_ITEM_COLOR = JBColor(0xC084FF, 0xC084FF)
    /**
     * Unselected rows reuse the dropdown panel color so they blend into the panel; only the
     * selected row shows the accent.
     */
    val ITEM_COLOR = DROP_DOWN_PANEL_COLOR

    fun sendChatDumpEvent(messages: List<ChatMessage>) {
        // Both conditions are read from services on every call, so turning either one off stops
        // dumps at once.
        if (Feature.Type.CHAT_DUMP.isEnabled() && service<ChatSettingsService>().settings.useAllowImprovements) {
            service<ChatDumpEventService>().logChatDumpEvent(
                ChatDumpEvent(
                    service<ChatSettingsService>().chatModel,
                    messages.map {
                        ChatDumpEvent.ChatMessage(
                            it.role.name,
                            it.rawContent!!,
                            it.reaction,
                            it.copyCount > 0,
                            it.insertCount > 0,
                            it.saveCount > 0
                        )
                    }
                )
            )
        }
    }

    fun newDropDownComponent(selected: Boolean, value: String, description: String?): JPanel {
        // The selected row draws black text on the accent background, and its description is black
        // at alpha 192 of 255.
        val mainP = if (selected) {
            JPanel(BorderLayout()).apply {
                isOpaque = false
                add(JLabel(value).apply { foreground = Color.BLACK }, BorderLayout.WEST)
                if (description != null) {
                    add(JLabel(description).apply {
                        foreground = Color(0, 0, 0, 192)
                        horizontalAlignment = JLabel.RIGHT
                    }, BorderLayout.CENTER)
                }
            }
        } else {
            JPanel(BorderLayout()).apply {
                isOpaque = false
                add(JLabel(value), BorderLayout.WEST)
                if (description != null) {
                    add(JLabel(description).apply {
                        // The unselected description keeps the label's default foreground color
                        // but at alpha 128, so it shows about half as strong.
                        foreground = Color(
                            foreground.red,
                            foreground.green,
                            foreground.blue,
                            128
                        )
                        horizontalAlignment = JLabel.RIGHT
                    }, BorderLayout.CENTER)
                }
            }
        }

        // The inner panel is non-opaque, so this outer panel's background shows through; the
        // border adds 8 pixels above and below and 20 on the left and right.
        val res = JPanel(BorderLayout())
        res.background = if (selected) SELECTED_ITEM_COLOR else ITEM_COLOR
        res.border = JBUI.Borders.empty(8, 20)
        res.add(mainP)
        return res
    }

    /**
     * The first matching branch wins, and weeks follow the default locale's rules. The week test
     * also compares the week-based year, so week 10 of last year does not match week 10 of this
     * year. For example, an earlier day in the current week gives "Last Week", an earlier week of
     * this month gives "This Month", and the same month a year ago gives "Older".
     */
    fun datePeriod(date: LocalDate): String {
        val weekFields = WeekFields.of(Locale.getDefault())
        val weekNumber = date.get(weekFields.weekOfWeekBasedYear())
        val monthValue = date.monthValue

        val today = LocalDate.now()
        val todayWeekNumber = today.get(weekFields.weekOfWeekBasedYear())
        val todayMonthValue = today.monthValue

        return when {
            date == today -> "Today"
            weekNumber == todayWeekNumber &&
                    date.get(weekFields.weekBasedYear()) == today.get(weekFields.weekBasedYear()) -> "Last Week"
            monthValue == todayMonthValue && date.year == today.year -> "This Month"
            else -> "Older"
        }
    }

    /**
     * Returns null when no text editor is selected or its document has no backing file. With no
     * selection, or when metaDown is set, the whole document text is taken. The from and to lines
     * still come from the selection offsets, which are the caret line when nothing is selected.
     */
    fun getSnippet(project: Project, metaDown: Boolean = false): CodeSnippet? {
        val editor = FileEditorManager.getInstance(project).selectedTextEditor ?: return null
        val sm = editor.selectionModel
        val selectedText = sm.selectedText

        val isFullCompletion = selectedText.isNullOrEmpty() || metaDown

        val document = editor.document
        val from = document.getLineNumber(sm.selectionStart)
        val to = document.getLineNumber(sm.selectionEnd)

        val filePath = FileDocumentManager.getInstance().getFile(document)?.path ?: return null
        if (!isFullCompletion) {
            if (selectedText.isNullOrEmpty()) {
                return null
            }
        }

        val code =
            if (isFullCompletion) document.text
            else selectedText ?: ""

        return CodeSnippet(filePath, from, to, code, isFullCompletion)
    }

    /**
     * Returns silently if the path is not in the local file system. Otherwise it opens the file at
     * the snippet's first line, column 0, without taking focus.
     */
    fun openInEditor(project: Project, snippet: CodeSnippet) {
        val virtualFile = LocalFileSystem.getInstance().findFileByPath(snippet.filePath) ?: return
        val openFileDescriptor = OpenFileDescriptor(project, virtualFile, snippet.from, 0)
        val fileEditorManager = FileEditorManager.getInstance(project)
        val fileEditors = fileEditorManager.openEditor(openFileDescriptor, false)

        if (!snippet.isFullFile) {
            fileEditors.forEach { fileEditor ->
                if (fileEditor is TextEditor) {
                    // The selection is set only after the editor has loaded, because offsets
                    // computed before then could be wrong or out of range.
                    fileEditorManager.runWhenLoaded(fileEditor.editor) {
                        fileEditor.editor.also { editor ->
                            val document = editor.document
                            val startOffset = document.getLineStartOffset(snippet.from)
                            val endOffset = document.getLineEndOffset(min(snippet.to, document.lineCount - 1))
                            editor.caretModel.moveToOffset(startOffset)
                            editor.selectionModel.setSelection(startOffset, endOffset)
                        }
                    }
                }
            }
        }
    }

    fun export(project: Project, chat: Chat) {
        // Folders may be chosen, and isFileSelectable allows only directories; only the first
        // chosen directory is used, and cancelling returns without writing.
        val fileChooserDescriptor = object : FileChooserDescriptor(true, true, false, false, false, false) {
            override fun isFileSelectable(file: VirtualFile?): Boolean {
                return file != null && file.isDirectory
            }
        }

        val selectedDir = FileChooser.chooseFiles(fileChooserDescriptor, project, null).firstOrNull() ?: return

        // Changes to the virtual file system must run inside a write action. The file is named
        // after the chat id, and an existing file with that name is overwritten.
        WriteAction.run<Throwable> {
            VfsUtil.saveText(
                selectedDir.findChild(chat.id.toString()) ?: selectedDir.createChildData(this, chat.id.toString()),
                chat.messages.joinToString("\n\n\n") {
                    "${it.role.toString().uppercase()} at ${it.time}:\n\n" +
                            "${it.codeSnippet?.code ?: ""}\n\n" +
                            "${it.rawContent}"
                }
            )
        }
    }

    fun selectFiles(project: Project): Array<VirtualFile> {
        // only non-directory files with an extension that are not excluded by .gitignore
        val tempFileChooserDescriptor = object : FileChooserDescriptor(true, true, false, false, false, false) {
            // A file is kept only if it is not a directory, has an extension, and survives the
            // gitignore filter when that filter is called with just that one file.
            override fun isFileSelectable(file: VirtualFile?): Boolean {
                return file != null
                        && !file.isDirectory
                        && file.extension != null
                        && GitignoreProvider.filterByGitignore(project, listOf(file)).isNotEmpty()
            }
        }

        val attached = FileChooser.chooseFiles(tempFileChooserDescriptor, project, null)
        return attached
    }

    fun copyToClipboard(text: String) {
        // The text goes to the system clipboard with no owner, and the same text is then recorded
        // with CharSourceTracker.
        Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null)
        service<CharSourceTracker>().mark(text)
    }
}
