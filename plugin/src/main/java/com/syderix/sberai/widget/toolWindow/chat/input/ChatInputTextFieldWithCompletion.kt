/*
 * Multi-line chat input editor with completion, built on the platform text field. When the editor
 * is created, it turns off search, drop and zoom, and hands the editor to the file-mention
 * manager, the skill highlighter and the paste handler. It tells listeners about a new editor only
 * on the first revalidate after creation, because the editor may not exist before then. Size
 * overrides keep a minimum height and a minimum width.
 */
package com.syderix.sberai.widget.toolWindow.chat.input

import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.editor.actions.IncrementalFindAction
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.project.Project
import com.intellij.ui.scale.JBUIScale
import com.intellij.util.EventDispatcher
import com.intellij.util.textCompletion.TextFieldWithCompletion
import com.intellij.util.ui.JBUI
import com.syderix.sberai.inline.InlineChatUtils
import com.syderix.sberai.util.openapi.EditorUtils
import com.syderix.sberai.widget.TellaVanStyle
import java.awt.Dimension

/**
 * The field starts with empty text; the dispatcher passed in receives onEditorAdded for each
 * editor this field creates.
 */
internal class ChatInputTextFieldWithCompletion(
    project: Project,
    private val inputListeners: EventDispatcher<ChatInputListener>,
    private val fileMentionManager: ChatFileMentionManager,
    private val skillNameHighlighter: SkillNameHighlighter,
    completionProvider: ChatCompletionProvider,
    filePasteHandler: ChatFilePasteHandler? = null,
) : TextFieldWithCompletion(project, completionProvider, "", false, true, false) {
    companion object {
        internal const val MIN_HEIGHT = 20
        internal const val MAX_HEIGHT = 400
    }

    private val filePasteHandler = filePasteHandler
    /**
     * Reset in createEditor and set in revalidate, so each new editor is announced once.
     */
    private var editorInitialized = false

    init {
        setFontInheritedFromLAF(true)

        // These settings are applied to the editor during its setup, which is separate from the
        // extra work done in createEditor.
        addSettingsProvider {
            // Disable incremental search inside the input editor
            it.putUserData(IncrementalFindAction.SEARCH_DISABLED, true)
            it.colorsScheme.lineSpacing = 1f
            it.settings.isUseSoftWraps = true
            it.isEmbeddedIntoDialogWrapper = true
            it.contentComponent.isOpaque = false
            it.setContextMenuGroupId("ChatContextMenuActionGroup")
        }
    }

    /**
     * Left empty so the base class does not add its own border; createEditor sets an empty border
     * instead.
     */
    override fun setupBorder(editor: EditorEx) { }

    override fun createEditor(): EditorEx {
        val editor = super.createEditor()
        editor.isVerticalScrollbarVisible = true
        border = JBUI.Borders.empty()
        font = TellaVanStyle.fonts.paragraph
        editor.setShowPlaceholderWhenFocused(true)
        // The caret move runs inside a read action so the document is read under the platform's
        // lock.
        ReadAction.run<Throwable> {
            editor.caretModel.moveToOffset(0)
        }
        editor.scrollPane.border = border
        editor.contentComponent.isOpaque = false
        // Disable drop target
        editor.contentComponent.dropTarget?.isActive = false
        // Prevents invoking cmd/ctrl zoom indicator
        with(EditorUtils) { editor.suppressZoomIndicator() }
        // Handle @file mentions
        fileMentionManager.initialize(editor)

        // Handle Skill highlighting on type/delete
        skillNameHighlighter.initialize(editor)

        // Disable inline chat in this editor
        InlineChatUtils.disable(editor)

        // Attach the file paste handler to the editor
        filePasteHandler?.let { editor.putUserData(ChatFilePasteHandler.EDITOR_KEY, it) }

        // Mark editor as not initialized to capture moment when it will exist after revalidate call
        editorInitialized = false
        return editor
    }

    /**
     * Before any editor exists nothing is sent; the first call after createEditor notifies
     * listeners, and later calls skip it until a new editor is created.
     */
    override fun revalidate() {
        editor?.let {
            if (!editorInitialized) {
                editorInitialized = true
                inputListeners.multicaster.onEditorAdded(it)
            }
        }
        super.revalidate()
    }

    override fun getMinimumSize(): Dimension {
        val size = super.getMinimumSize()
        // The height never drops below 20 pixels, even when the editor reports less.
        return Dimension(size.width, maxOf(MIN_HEIGHT, size.height))
    }

    override fun getPreferredSize(): Dimension {
        val size = super.getPreferredSize()
        return Dimension(
            maxOf(size.width, JBUIScale.scale(400)),
            maxOf(MIN_HEIGHT, size.height)
        )
    }

    /**
     * After new text is set, the caret moves to the end of the document; with no editor yet, only
     * the text changes.
     */
    override fun setText(text: String?) {
        super.setText(text)
        // Move the caret to the end
        val editor = editor ?: return
        editor.caretModel.moveToOffset(document.textLength)
    }
}
