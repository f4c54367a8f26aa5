package com.syderix.sberai.widget.toolWindow.chat.input

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.DefaultLanguageHighlighterColors
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.colors.EditorColorsListener
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.editor.markup.HighlighterTargetArea
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.ui.JBColor
import com.intellij.util.messages.MessageBusConnection
import com.syderix.sberai.service.settings.model.Feature
import com.syderix.sberai.skills.service.SkillsService

/**
 * Highlights a slash-command skill name in the input editor with the keyword foreground color.
 *
 * When the input text starts with `/`, the leading `/name` prefix is rendered in the
 * keyword color from the current editor scheme, as visual confirmation that the typed
 * text matches a user-invocable skill.
 *
 * Invariants:
 *  - At most one range highlighter is alive at any time.
 *  - The skill is looked up via [SkillsService.getSkillByName] on every document change
 *    that alters the slash name.
 *  - Both [Feature.SKILLS] being enabled and the user-invocable flag are checked before highlighting.
 */
class SkillNameHighlighter(
    private val project: Project,
    parentDisposable: Disposable
) : Disposable {

    private var editor: Editor? = null
    private var currentHighlighter: RangeHighlighter? = null
    private var lastResolvedName: String? = null
    private var lastResolvedValid: Boolean = false
    private var cachedAttributes: TextAttributes? = null
    private var documentListener: DocumentListener? = null

    init {
        Disposer.register(parentDisposable, this)

        // The connection is tied to this object, so it is disconnected when this highlighter is
        // disposed.
        val connection: MessageBusConnection = project.messageBus.connect(this)
        // A scheme change drops the cached colors. The highlight is rebuilt only if one is shown.
        // Resetting lastResolvedName makes the same-name check fall through so the highlight is
        // recreated.
        connection.subscribe(EditorColorsManager.TOPIC, EditorColorsListener {
            cachedAttributes = null
            if (editor != null && currentHighlighter != null) {
                clearHighlight()
                lastResolvedName = null
                updateHighlight()
            }
        })
    }

    /** Attach to the editor and start reacting to document changes. Detaches from any previously attached editor. */
    fun initialize(editor: Editor) {
        // The highlight and listener belong to the old editor, so they are removed before
        // switching.
        this.editor?.let { oldEditor ->
            clearHighlight()
            documentListener?.let { oldEditor.document.removeDocumentListener(it) }
        }

        this.editor = editor
        // Resetting these makes the first update look the skill up again and take colors from the
        // new editor's scheme.
        lastResolvedName = null
        cachedAttributes = null

        documentListener = object : DocumentListener {
            override fun documentChanged(event: DocumentEvent) {
                updateHighlight()
            }
        }
        editor.document.addDocumentListener(documentListener!!)
        updateHighlight()
    }

    private fun updateHighlight() {
        val editor = this.editor ?: return

        if (!Feature.SKILLS.isEnabled) return

        val text = editor.document.text
        // For "/fix the bug" the candidate is "fix". "/" alone or "/ x" gives null.
        val candidateName = if (text.startsWith("/")) {
            text.removePrefix("/").substringBefore(" ").trim()
                .takeIf { it.isNotEmpty() }
        } else {
            null
        }

        if (candidateName == lastResolvedName) {
            // Same slash name: keep the existing highlight if it is still valid; otherwise
            // fall through and rebuild it for a valid candidate.
            if (candidateName == null || !lastResolvedValid) return
            if (currentHighlighter?.isValid == true) return
        }

        clearHighlight()
        // The name is stored even when the lookup fails, so typing after the name does not query
        // the service again.
        lastResolvedName = candidateName

        if (candidateName == null) {
            lastResolvedValid = false
            return
        }

        val skill = SkillsService.getInstance(project).getSkillByName(candidateName)
        // A missing skill and a skill that is not user-invocable are both treated as no match.
        lastResolvedValid = skill?.userInvocable == true
        if (!lastResolvedValid) return

        // End offset is the position right after the slash name; a trailing space is not highlighted.
        val endOffset = 1 + candidateName.length
        // This keeps the highlighter range inside the document.
        if (endOffset > editor.document.textLength) return

        val attrs = cachedAttributes ?: createTextAttributes(editor).also { cachedAttributes = it }

        // Covers offsets 0 to endOffset, so the slash is colored too. EXACT_RANGE limits it to
        // those characters.
        currentHighlighter = editor.markupModel.addRangeHighlighter(
            0,
            endOffset,
            1000,
            attrs,
            HighlighterTargetArea.EXACT_RANGE
        )
    }

    private fun clearHighlight() {
        currentHighlighter?.dispose()
        currentHighlighter = null
    }

    private fun createTextAttributes(editor: Editor): TextAttributes {
        val scheme = editor.colorsScheme
        val keywordAttrs = scheme.getAttributes(DefaultLanguageHighlighterColors.KEYWORD)
        val keywordFg = keywordAttrs?.foregroundColor

        return TextAttributes().apply {
            // This is used when the scheme defines no keyword foreground. JBColor picks the light
            // or dark value.
            foregroundColor = keywordFg ?: JBColor(0x0033B3, 0xCC7832)
        }
    }

    override fun dispose() {
        // If initialize was never called, there is nothing to detach. The bus connection is
        // released through Disposer either way.
        val editor = this.editor ?: return
        clearHighlight()
        documentListener?.let { editor.document.removeDocumentListener(it) }
        this.editor = null
    }
}
