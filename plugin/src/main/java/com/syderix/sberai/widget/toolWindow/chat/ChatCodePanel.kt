/*
 * Shows a code snippet in a read-only rounded editor with a header toolbar, and keeps a second
 * copy of that header pinned to the top of the visible area while the real one is scrolled partly
 * out of view. Text updates go into one shared document, so streamed additions are appended rather
 * than reset. A change of file type rebuilds the editor and both headers through buildEditor and
 * updateCodePanel. The sticky header is moved by a viewport listener installed on first display;
 * dispose removes that listener and releases the current editor.
 */
package com.syderix.sberai.widget.toolWindow.chat

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.colors.EditorColorsListener
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.editor.ex.EditorMarkupModel
import com.intellij.openapi.editor.ex.FocusChangeListener
import com.intellij.openapi.editor.highlighter.EditorHighlighterFactory
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.FileTypes
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.testFramework.LightVirtualFile
import com.intellij.ui.AncestorListenerAdapter
import com.intellij.ui.components.JBScrollPane
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import com.syderix.sberai.util.openapi.EditorUtils
import com.syderix.sberai.widget.common.RoundedPanel
import com.syderix.sberai.widget.toolWindow.chat.util.ChatUtils
import java.awt.BorderLayout
import javax.swing.JPanel
import javax.swing.ScrollPaneConstants
import javax.swing.SwingUtilities
import javax.swing.event.AncestorEvent
import javax.swing.event.ChangeListener

/**
 * Base name of the in-memory file; the file type's default extension is appended, so a type with
 * extension kt yields GC_CODE_FRAGMENT.kt.
 */
const val CODE_FRAGMENT_FILE_NAME = "GC_CODE_FRAGMENT"

class ChatCodePanel(val project: Project, fileType: FileType, code: String,
                    val toolbarFactory: (EditorEx, FileType, Boolean) -> JPanel?,
) : JPanel(BorderLayout()), Disposable {

    private val virtualFile: VirtualFile =
        LightVirtualFile("$CODE_FRAGMENT_FILE_NAME.${fileType.defaultExtension}", fileType, code)
    /**
     * The document comes from the in-memory file so that highlighting can see the file; if no
     * document is returned, a plain DocumentImpl is used instead. Every rebuilt editor shares this
     * same document.
     */
    private val document = runReadAction { FileDocumentManager.getInstance().getDocument(virtualFile) }
        ?: DocumentImpl(code)
    private val codePanel = RoundedPanel(radius = 22).apply {
        isOpaque = false
    }
    // Declared before the editor so that buildEditor's assignment is not reset by this initializer
    lateinit var fileType: FileType
        private set
    private var editor: EditorEx = buildEditor(fileType)
    private var codeFragmentHeader: JPanel? = null
    /**
     * Copy of the header built with the sticky flag; it floats over the panel outside the layout
     * and is shown only while the real header is cut off.
     */
    private var cursorCodeFragmentHeader: JPanel? = null
    /**
     * Set once the viewport listener is attached, so that dispose can detach it.
     */
    private var removeViewportListener: (() -> Unit)? = null

    init {
        updateCodePanel(editor, fileType)
        updateHeaderBackground()
        isOpaque = false
        ApplicationManager.getApplication().messageBus.connect(this)
            .subscribe(EditorColorsManager.TOPIC, EditorColorsListener {
                updateHeaderBackground()
            })
        this.addAncestorListener(object : AncestorListenerAdapter() {
            override fun ancestorAdded(event: AncestorEvent) {
                // Removed at once, so the viewport listener is attached only the first time the
                // panel joins a hierarchy.
                this@ChatCodePanel.removeAncestorListener(this)
                val jbScrollPane: JBScrollPane = UIUtil.getParentOfType(JBScrollPane::class.java, this@ChatCodePanel)
                    ?: return
                val viewport = jbScrollPane.viewport ?: return
                val viewportListener = ChangeListener {
                    val codeFragmentHeader = this@ChatCodePanel.codeFragmentHeader
                    val cursorCodeFragmentHeader = this@ChatCodePanel.cursorCodeFragmentHeader
                    if (codeFragmentHeader != null && cursorCodeFragmentHeader != null) {
                        val cfhBound = codeFragmentHeader.bounds
                        // The sticky header appears only when the panel still shows more than the
                        // header plus one editor line and the real header is visible yet cut off,
                        // e.g. 30 visible pixels of a 40-pixel header.
                        val showCursorCodeToolbar = this@ChatCodePanel.visibleRect.height > cfhBound.height + editor.lineHeight &&
                                codeFragmentHeader.visibleRect.height < cfhBound.height && codeFragmentHeader.isVisible

                        cursorCodeFragmentHeader.isVisible = showCursorCodeToolbar
                        if (showCursorCodeToolbar) {
                            val toolbarBound = SwingUtilities.convertRectangle(
                                cursorCodeFragmentHeader.parent,
                                cfhBound,
                                this@ChatCodePanel,
                            )
                            // Keeps the real header's x and size but places it 2 pixels below the
                            // top of the panel's visible area.
                            cursorCodeFragmentHeader.setBounds(
                                toolbarBound.x, this@ChatCodePanel.visibleRect.y + 2,
                                toolbarBound.width, toolbarBound.height
                            )
                        }
                    }
                }
                viewport.addChangeListener(viewportListener)
                removeViewportListener = { viewport.removeChangeListener(viewportListener) }
            }
        })
        ApplicationManager.getApplication().messageBus.connect(this)
            .subscribe(EditorColorsManager.TOPIC, EditorColorsListener { _ ->
                codePanel.background = editor.backgroundColor
                codePanel.setBorderColorAndRepaint(editor.backgroundColor)
            })
    }

    /**
     * While the sticky header overlaps the code panel, Swing must not assume that children never
     * overlap, or repaints of the code panel could draw over the header.
     */
    override fun isOptimizedDrawingEnabled(): Boolean = cursorCodeFragmentHeader?.isVisible != true

    override fun dispose() {
        removeViewportListener?.invoke()
        EditorFactory.getInstance().releaseEditor(editor)
    }

    fun updateCode(code: String, fileType: FileType) {
        // The change is kept out of undo history and made inside a write action, as document edits
        // require.
        CommandProcessor.getInstance().runUndoTransparentAction {
            ApplicationManager.getApplication().runWriteAction<Unit> {
                // Streaming updates usually extend the existing text. With document "abc" and code
                // "abcde", only "de" is inserted at offset 3, while "abx" replaces the whole text;
                // an empty document always takes the append path.
                val isPartAddition = code.startsWith(document.text)
                if (isPartAddition) {
                    val added = code.drop(document.text.length)
                    if (added.isNotEmpty()) {
                        document.insertString(document.text.length, added)
                    }
                } else {
                    document.setText(code)
                }
            }
        }
        // A plain-text type never replaces the current editor. Any other change of type rebuilds
        // the editor over the same document.
        if (fileType != this.fileType && fileType != FileTypes.PLAIN_TEXT) {
            codePanel.remove(editor.component)
            EditorFactory.getInstance().releaseEditor(editor)
            editor = buildEditor(fileType)
            updateCodePanel(editor, fileType)
        }
        invalidate()
    }

    private fun updateCodePanel(editor: EditorEx, fileType: FileType) {
        // The factory is called twice: once for the header inside the rounded panel and once, with
        // true, for the sticky copy, which starts hidden.
        codeFragmentHeader = toolbarFactory(editor, fileType, false)
        cursorCodeFragmentHeader = toolbarFactory(editor, fileType, true)
            ?.also { it.isVisible = false }
        codePanel.removeAll()
        codePanel.add(editor.component, BorderLayout.CENTER)
        codeFragmentHeader?.let { codePanel.add(it, BorderLayout.NORTH) }
        codePanel.background = editor.backgroundColor
        codePanel.setBorderColorAndRepaint(editor.backgroundColor)
        // Both children are added without constraints, so BorderLayout lays out only the later
        // code panel and leaves the sticky header's bounds to the viewport listener. Being at the
        // lower index, the sticky header paints above the code panel.
        removeAll()
        cursorCodeFragmentHeader?.let(::add)
        add(codePanel)
    }

    private fun buildEditor(fileType: FileType): EditorEx {
        this.fileType = fileType
        val editorFactory = EditorFactory.getInstance()
        // A viewer, so the snippet cannot be edited; the in-memory file supplies the language
        // highlighter.
        val editor = editorFactory.createViewer(document, project) as EditorEx
        editor.setFile(virtualFile)
        editor.highlighter = EditorHighlighterFactory.getInstance().createEditorHighlighter(project, virtualFile)
        (editor.markupModel as EditorMarkupModel).isErrorStripeVisible = false
        ChatUtils.markEditor(editor)
        // Registered with the editor's disposable, so the listener goes away when releaseEditor
        // runs in updateCode or dispose.
        editor.document.addDocumentListener(object : DocumentListener {
            override fun documentChanged(event: DocumentEvent) {
                editor.component.repaint()
            }
        }, editor.disposable)
        editor.settings.apply {
            isDndEnabled = false
            isLineNumbersShown = false
            additionalLinesCount = 0
            isLineMarkerAreaShown = false
            isFoldingOutlineShown = false
            isRightMarginShown = false
            isShowIntentionBulb = false
            isUseSoftWraps = false
            isRefrainFromScrolling = true
            isAdditionalPageAtBottom = false
            isCaretRowShown = false
            isAnimatedScrolling = true
        }
        with(EditorUtils) { editor.suppressZoomIndicator() }
        editor.addFocusListener(object : FocusChangeListener {
            override fun focusGained(editor: Editor) {
                editor.settings.isCaretRowShown = true
            }

            override fun focusLost(editor: Editor) {
                editor.settings.isCaretRowShown = false
                editor.markupModel.removeAllHighlighters()
            }
        })
        val scrollPane = editor.scrollPane
        scrollPane.border = JBUI.Borders.empty()
        scrollPane.viewportBorder = JBUI.Borders.empty(8, 0, 16, 0)
        // The vertical scroll bar is never shown; the viewport border adds 8 pixels above the text
        // and 16 below it.
        scrollPane.verticalScrollBarPolicy = ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER
        editor.component.border = JBUI.Borders.empty()
        editor.contentComponent.dropTarget?.isActive = false
        return editor
    }

    private fun updateHeaderBackground() {
        // Headers take the assistant message color rather than the editor background, and a
        // RoundedPanel header also gets its border recolored. This runs again on each color scheme
        // change.
        val background = ChatUtils.ASSISTANT_BACKGROUND_COLOR
        codeFragmentHeader?.background = background
        (codeFragmentHeader as? RoundedPanel)?.setBorderColorAndRepaint(background)

        cursorCodeFragmentHeader?.background = background
        (cursorCodeFragmentHeader as? RoundedPanel)?.setBorderColorAndRepaint(background)
    }
}
