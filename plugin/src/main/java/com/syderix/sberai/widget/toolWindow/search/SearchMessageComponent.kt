/*
 * Renders one semantic-search hit as a rounded card: a top row with the hit's message text, a
 * circle colored by probability and a click target, above an embedded editor showing the hit's
 * file scrolled to its row. Construction runs in a fixed order: the inner panels are created
 * first, then init lays out the message and action row and the code panel. The code panel creates
 * its editor from the PSI document of virtualFile. Clicking the icon looks the file up again by
 * searchModel.filename, logs the hit index and opens the file at searchModel.row. The editor is
 * released only when dispose runs.
 */
package com.syderix.sberai.widget.toolWindow.search

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiManager
import com.intellij.ui.JBColor
import com.intellij.ui.components.JBPanel
import com.intellij.ui.components.panels.NonOpaquePanel
import com.intellij.ui.components.panels.VerticalLayout
import com.intellij.util.ui.HtmlPanel
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import com.syderix.sberai.service.chat.model.ChatMessage
import com.syderix.sberai.service.search.logging.SemanticLoggingService
import com.syderix.sberai.service.search.model.SearchModel
import com.syderix.sberai.widget.TellaVanIcons
import com.syderix.sberai.widget.common.Circle
import java.awt.BorderLayout
import java.awt.Component
import java.awt.Cursor
import java.awt.Dimension
import java.awt.Font
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.GridLayout
import java.awt.RenderingHints
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.nio.file.Path
import javax.swing.Box
import javax.swing.JEditorPane
import javax.swing.JLabel
import javax.swing.JPanel

class SearchMessageComponent(
    val project: Project,
    val message: ChatMessage,
    var code: String?,
    val searchModel: SearchModel,
    val virtualFile: VirtualFile,
    val probability: Double,
    val index: Int,
) :
    JBPanel<SearchMessageComponent>(), Disposable {
    /**
     * These are inner-class instances, so they read the outer project, virtualFile, searchModel
     * and message. The property initializers run before init, so codePanel already holds its
     * editor when buildCenterPanel asks for it.
     */
    private val chatMessagePanel = SearchMessagePanel()
    private val codePanel = SearchCodePanel()
    private val centerPanel = JPanel(VerticalLayout(JBUI.scale(8)))
    private val copyAction = JLabel(TellaVanIcons.copy)

    init {
        isDoubleBuffered = true
        isOpaque = true
        border = JBUI.Borders.empty(10, 10, 10, 0)
        // Puts a gap of 7 scaled pixels between regions; only CENTER is filled, and
        // buildCenterPanel fills it.
        layout = BorderLayout(JBUI.scale(7), 0)
        buildCenterPanel()
    }

    /**
     * Fills the whole bounds with a rounded rectangle of corner arc 20, using whatever color the
     * Graphics holds at that point. foreground is assigned only after the fill has been drawn.
     */
    override fun paintComponent(g: Graphics) {
        super.paintComponent(g)
        val g2d = g as Graphics2D
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g2d.fillRoundRect(0, 0, width - 1, height - 1, 20, 20)
        foreground = ASSISTANT_BACKGROUND_COLOR
    }

    /**
     * Stacks the card body vertically with 8 scaled pixels of spacing: the message and action row
     * on top, then the code panel capped at 1000x300. It then puts the editor caret at the start
     * of searchModel.row and centers that line, so the hit shows without scrolling.
     */
    private fun buildCenterPanel() {
        centerPanel.apply {
            isOpaque = false
            border = JBUI.Borders.emptyRight(10)
        }

        centerPanel.add(
            JPanel(BorderLayout()).apply {
                isOpaque = false
                add(buildMessagePanel(), BorderLayout.CENTER)
                add(buildActionPanel(), BorderLayout.EAST)
            }
        )

        centerPanel.add(JPanel().apply {
            layout = BorderLayout()
            add(codePanel)

            maximumSize = Dimension(1000, 300)
            preferredSize = Dimension(1000, 300)
        })

        // With no editor, the method returns before centerPanel is attached, so the card shows
        // nothing inside its border.
        val editor = codePanel.editor ?: return
        // row is taken as a zero-based line index into the file's document.
        val lineStartOffset = editor.document.getLineStartOffset(searchModel.row)
        editor.caretModel.moveToOffset(lineStartOffset)
        editor.scrollingModel.scrollToCaret(ScrollType.CENTER)
        add(centerPanel, BorderLayout.CENTER)
    }

    /**
     * Builds the right-hand strip: the probability circle on the west and the icon on the east.
     * The strut has no constraint, so BorderLayout places it in CENTER.
     */
    private fun buildActionPanel(): JPanel {
        val actionPanel = JPanel(BorderLayout())
        actionPanel.isOpaque = false
        actionPanel.border = JBUI.Borders.empty()

        copyAction.cursor = Cursor(Cursor.HAND_CURSOR)
        copyAction.addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent) {
                // Resolves the file again from searchModel.filename as a filesystem path instead
                // of using the constructor's virtualFile. The !! throws if no virtual file exists
                // at that path.
                val virtualFile =
                    VirtualFileManager.getInstance().findFileByNioPath(Path.of(searchModel.filename))!!
                // Logs which result index was chosen before opening it.
                SemanticLoggingService.getInstance().indexSelected(index)
                // Opens the file at column 0 of searchModel.row; navigate(false) navigates without
                // requesting focus.
                val descriptor = OpenFileDescriptor(project, virtualFile, searchModel.row, 0)
                descriptor.navigate(false)
            }
        })
        // The icon stays hidden when code is null, so such a hit can't be opened from the card.
        // code is read only here while the panel is built, so later assignments don't change
        // visibility.
        copyAction.isVisible = code != null

        actionPanel.add(Circle(Circle.getColor(probability)), BorderLayout.WEST)
        actionPanel.add(Box.createHorizontalStrut(8))
        actionPanel.add(copyAction, BorderLayout.EAST)
        return actionPanel
    }

    /**
     * Sets up the HTML pane as a non-editable, transparent view that uses the component font. The
     * tooltip carries the full message text, while the body shows only what updateMessage keeps.
     * The caret is reset to offset 0 so the pane starts at the top.
     */
    private fun buildMessagePanel(): Component {
        chatMessagePanel.apply {
            isEditable = false
            putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, true)
            contentType = "text/html; charset=UTF-8"
            toolTipText = message.text
            isOpaque = false
            border = null
            updateMessage(message.text)
            isEditable = false
            if (caret != null) caretPosition = 0
            revalidate()
            repaint()
        }
        return chatMessagePanel
    }

    /**
     * Disposing the code panel releases its editor and also removes the document listener
     * registered under that panel.
     */
    override fun dispose() {
        Disposer.dispose(codePanel)
    }

    /**
     * Wraps an editor over the Document of virtualFile. The editor is created with viewer set to
     * false, so typing in it changes that Document.
     */
    inner class SearchCodePanel() : JPanel(BorderLayout()), Disposable {
        /**
         * Both lookups are forced with !!, so construction throws if virtualFile has no PSI file
         * or no document.
         */
        private val psiFile = PsiManager.getInstance(project).findFile(virtualFile)

        private val document =
            PsiDocumentManager.getInstance(project).getDocument(psiFile!!)!!

        var editor: Editor? = null
            private set

        init {
            // Adds an empty non-opaque panel at NORTH; nothing is ever added into its two grid
            // rows.
            NonOpaquePanel(GridLayout(2, 1)).let {
                add(it, BorderLayout.NORTH)
            }

            NonOpaquePanel(BorderLayout()).let { codePanel ->
                val editorFactory = EditorFactory.getInstance()

                // File type comes from virtualFile, the file of this hit.
                val fileType = virtualFile.fileType

                editor = editorFactory.createEditor(document, project, fileType, false).apply {
                    // The listener is registered with this panel as its parent disposable, so
                    // disposing the panel removes it. Each change repaints the editor component.
                    document.addDocumentListener(
                        object : DocumentListener {
                            override fun documentChanged(event: DocumentEvent) {
                                component.repaint()
                            }
                        },
                        this@SearchCodePanel
                    )
                    // Keeps line numbers and indent guides on. Turns off gutter markers, the
                    // folding outline, caret-row highlight, virtual space and extra lines past the
                    // end.
                    settings.apply {
                        isVirtualSpace = false
                        isLineMarkerAreaShown = false
                        isIndentGuidesShown = true
                        isLineNumbersShown = true
                        isFoldingOutlineShown = false
                        additionalLinesCount = 0
                        isCaretRowShown = false
                        isAnimatedScrolling = true
                        isRefrainFromScrolling = false
                    }
                }.also {
                    codePanel.add(it.component, BorderLayout.CENTER)

                    it.scrollingModel.scrollVertically(searchModel.row)
                }

                add(codePanel, BorderLayout.CENTER)
            }
        }

        override fun dispose() {
            editor?.let { EditorFactory.getInstance().releaseEditor(it) }
        }
    }

    /**
     * An HTML pane whose body is the last text passed to updateMessage, drawn in the label font.
     */
    inner class SearchMessagePanel : HtmlPanel() {
        private var message = ""

        override fun getBody(): String {
            return if (StringUtil.isEmpty(message)) ""
            else message
        }

        override fun getBodyFont(): Font = UIUtil.getLabelFont()

        fun updateMessage(updateMessage: String) {
            // Escapes angle brackets and turns newlines into `<br>`, then keeps only the text
            // after the last "/". For example, "dir/A.kt <x>" becomes "A.kt &#60;x&#62;". Text
            // without "/" is kept whole.
            message = (updateMessage
                .replace("<", "&#60;")
                .replace(">", "&#62;")
                .replace("\n", "<br>"))
                .split("/")
                .last()
            // update() re-renders the pane from getBody using the new text.
            update()
        }
    }

    private companion object {
        /**
         * JBColor uses the first value in light themes and the second in dark themes.
         */
        val ASSISTANT_BACKGROUND_COLOR = JBColor(0x2D2F30, 0x1E1F22)
    }
}
