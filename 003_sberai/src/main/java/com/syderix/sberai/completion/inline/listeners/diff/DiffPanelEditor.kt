/*
 * Shows a diff between original code and a proposed replacement in an editor tab, with Accept and
 * Discard buttons and an optional prompt field and Regenerate button. Accept looks up the stored
 * entity for this tab's file in DiffContentManager and writes the current proposal over the first
 * occurrence of the original text in the source document. Discard only closes the tab. Regenerate
 * sends the original code and the typed prompt to ChatService on a pooled thread, then on the
 * Swing thread swaps the diff's right side and updates code, which Accept then writes. The
 * remaining FileEditor methods return fixed values or keep listeners and user data in local
 * collections.
 */
package com.syderix.sberai.completion.inline.listeners.diff

import com.intellij.diff.DiffContentFactory
import com.intellij.diff.DiffRequestPanel
import com.intellij.diff.requests.SimpleDiffRequest
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorLocation
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorState
import com.intellij.openapi.fileEditor.FileEditorStateLevel
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.AnimatedIcon
import com.intellij.util.ui.JBUI
import com.syderix.sberai.service.chat.ChatService
import com.syderix.sberai.util.string.StringUtils
import com.syderix.sberai.widget.common.RoundedTextArea
import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Font
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.beans.PropertyChangeListener
import java.util.concurrent.ConcurrentHashMap
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SwingConstants
import javax.swing.SwingUtilities

class DiffPanelEditor(
    private val project: Project,
    private val panel: JComponent,
    private val virtualFile: VirtualFile,
    private val diffPanel: DiffRequestPanel,
    private val diffRequest: SimpleDiffRequest,
    private var entity: DiffContentManager.DiffContentEntity?,
    private val showRegenerateAndPrompt: Boolean = false
) : FileEditor {

    private val chatService: ChatService = ChatService()
    private val mainPanel: JPanel = JPanel(BorderLayout())

    private val listeners = ArrayList<PropertyChangeListener>()

    /**
     * Hidden until a regenerate request starts, and the chat callback hides it again; it sits
     * inside the prompt field.
     */
    private val spinner: JLabel = JLabel(AnimatedIcon.Default(), SwingConstants.RIGHT).apply {
        size = Dimension(24, 24)
        isVisible = false
    }

    private val textField = RoundedTextArea(
        placeholder = "Type a prompt to change diff contents",
        cornerRadius = 12
    ).apply {
        add(spinner)
    }

    /**
     * This is the text Accept writes. It starts as the entity's content2, or null with no entity,
     * and each regenerate replaces it. Accept reads the entity from DiffContentManager rather than
     * this editor's copy, so this field is how regenerated text reaches the document.
     */
    var code: String? = entity?.content2

    init {
        val acceptButton = JButton("Accept")
        val discardButton = JButton("Discard")
        val regenerateButton = JButton("Regenerate")

        acceptButton.addActionListener { handleAccept() }
        discardButton.addActionListener { handleDiscard() }
        regenerateButton.addActionListener { handleRegenerate() }

        val buttonPanel = JPanel(BorderLayout())

        // The prompt field gets its text and key handling only when an entity exists, and it is
        // shown only when showRegenerateAndPrompt is also set. The Regenerate button depends on
        // the flag alone.
        if (entity != null) {
            textField.font = Font("Arial", Font.PLAIN, 12)
            textField.text = entity?.prompt
            textField.addKeyListener(object : KeyAdapter() {
                override fun keyPressed(e: KeyEvent?) {
                    // Plain Enter regenerates and Shift+Enter inserts a newline, and both are
                    // consumed; Ctrl+Enter is left to the field's default handling.
                    if (e?.keyCode == KeyEvent.VK_ENTER && !e.isControlDown) {
                        e.consume()
                        if (e.isShiftDown) {
                            textField.insert("\n", textField.caretPosition)
                        } else {
                            handleRegenerate()
                        }
                    }
                }
            })
            if (showRegenerateAndPrompt) {
                buttonPanel.add(textField, BorderLayout.CENTER)
            }
        }
        val subButtonPanel = JPanel(FlowLayout(FlowLayout.RIGHT)).apply {
            if (showRegenerateAndPrompt) {
                add(regenerateButton)
            }
            add(discardButton)
            add(acceptButton)
        }
        buttonPanel.border = JBUI.Borders.empty()
        buttonPanel.add(subButtonPanel, BorderLayout.EAST)
        buttonPanel.border = JBUI.Borders.empty()

        // The diff component sits in an inner panel so it gets its own 8-pixel margin inside the
        // outer one.
        mainPanel.add(JPanel(BorderLayout()).apply {
            add(panel, BorderLayout.CENTER)
            border = JBUI.Borders.empty(8)
        }, BorderLayout.CENTER)
        mainPanel.border = JBUI.Borders.empty(8)
        mainPanel.add(buttonPanel, BorderLayout.SOUTH)
    }

    override fun getFile(): VirtualFile = virtualFile

    private fun handleAccept() {
        // Returns silently when no entity is stored for this tab's file or the entity has no
        // original file.
        val contentEntity = DiffContentManager.getContentForFile(virtualFile) ?: return
        val originalFile = contentEntity.originalFile ?: return
        val document = FileDocumentManager.getInstance().getDocument(originalFile)
        // The write is queued on the event thread while the tab closes at once below, and it uses
        // the document and entity captured above.
        ApplicationManager.getApplication().invokeLater {
            WriteCommandAction.runWriteCommandAction(project) {
                // Nothing is written unless the original text still appears verbatim in the
                // document.
                if (document != null && document.text.contains(contentEntity.content1)) {
                    val indentRegex = Regex("^\\s+")
                    // The indent is the leading whitespace of the line where the first match
                    // begins. For example, "    return x" before the match gives four spaces, and
                    // every new line after the first gets them.
                    val lastLineBeforeSelection = document.text.substringBefore(contentEntity.content1).lines().last()
                    val indentMatch = indentRegex.find(lastLineBeforeSelection)
                    val indent = indentMatch?.value ?: ""

                    // The first line keeps the indent already in front of the match, and later
                    // lines get that indent added. For example, with four spaces before the match,
                    // code "b()\nc()" becomes "b()\n    c()".
                    val newContent = (code ?: contentEntity.content2).lines().mapIndexed { index, line ->
                        if (index == 0) line else "$indent$line"
                    }.joinToString("\n")

                    // String.replaceFirst substitutes only the first occurrence of content1.
                    document.setText(document.text.replaceFirst(contentEntity.content1, newContent))
                } else {
                    logger.warn("Text to replace not found in the document.")
                }
            }
        }
        FileEditorManager.getInstance(project).closeFile(file)
    }

    private fun handleDiscard() {
        FileEditorManager.getInstance(project).closeFile(file)
    }

    private fun handleRegenerate() {
        // The spinner is shown on the calling thread, which is the event thread when the button or
        // the Enter key triggers this.
        spinner.isVisible = true
        ApplicationManager.getApplication().executeOnPooledThread {
            // The prompt is built from the entity's original content1 each time, not from the
            // current right side, so repeated regenerates do not stack edits. With no entity, the
            // code part reads "null".
            val prompt =
                "I want you to refactor code with prompt and return edited code\n" +
                        "Code is ${entity?.content1}\nAnd prompt is ${textField.text}"
            // The callback hides the spinner first, then moves the rest of the work to the Swing
            // thread.
            chatService.getAnswer(
                promt = prompt,
                searchInVault = true
            ) { message, _ ->
                spinner.isVisible = false
                SwingUtilities.invokeLater {
                    // The original code is the prefix for formatIndentAndTrailingEmptyLines, and
                    // it falls back to empty when there is no entity.
                    val prefix = entity?.content1 ?: ""
                    // Without a code block the answer is kept as comments above the original code
                    val suffix =
                        message.code ?: (message.text.trim().lines().joinToString("\n") { "// ${it.trim()}" } + "\n" + (entity?.content1
                            ?: ""))
                    val content = StringUtils.formatIndentAndTrailingEmptyLines(prefix, suffix)
                    // The left side stays the request's first content; only the right side is
                    // rebuilt, keeping the content type of the old last content.
                    val newRequest = SimpleDiffRequest(
                        "Diff",
                        diffRequest.contents.first(),
                        DiffContentFactory.getInstance().create(content, diffRequest.contents.last().contentType),
                        "Original",
                        "Changed"
                    )
                    // The stored prompt is the full built prompt, not just the typed text, and
                    // only this editor's entity changes, not the copy in DiffContentManager.
                    entity = entity?.copy(content2 = content, prompt = prompt)
                    diffPanel.setRequest(newRequest)
                    code = content
                }
            }
        }
    }

    override fun getComponent(): JComponent = mainPanel

    /**
     * Focus goes to the diff component, not to the prompt field.
     */
    override fun getPreferredFocusedComponent(): JComponent = panel

    override fun getName(): String = "TellaVan Diff"

    override fun setState(state: FileEditorState) {
    }

    override fun isModified(): Boolean = false

    override fun isValid(): Boolean = true

    override fun addPropertyChangeListener(listener: PropertyChangeListener) {
        listeners.add(listener)
    }

    override fun removePropertyChangeListener(listener: PropertyChangeListener) {
        listeners.remove(listener)
    }

    override fun getState(level: FileEditorStateLevel): FileEditorState = FileEditorState.INSTANCE

    override fun getCurrentLocation(): FileEditorLocation? = null

    override fun dispose() {
        listeners.clear()
    }

    private val userDataMap = ConcurrentHashMap<Key<*>, Any?>()

    @Suppress("UNCHECKED_CAST")
    override fun <T : Any?> getUserData(key: Key<T>): T? {
        // Returns null for a key that was never set. The cast is unchecked, so a wrongly typed
        // value fails only where the caller uses it.
        return userDataMap[key] as T?
    }

    override fun <T> putUserData(key: Key<T>, value: T?) {
        // ConcurrentHashMap rejects null values, so null clears the entry
        if (value == null) {
            userDataMap.remove(key)
        } else {
            userDataMap[key] = value
        }
    }

    companion object {
        private val logger = Logger.getInstance(DiffPanelEditor::class.java)
    }
}
