/*
 * Provides the editor popup that takes a free-text instruction and sends it to a chat model,
 * choosing edit mode when text is selected and generate mode otherwise. In edit mode the answer is
 * turned into an original-versus-modified pair and opened as a diff file. In generate mode the
 * answer is indented to the caret line and shown as an inline completion at the caret. At most one
 * popup is tracked at a time in previousPopup, and every show path cancels the tracked popup
 * before building a new one. Model calls run on a pooled thread, and their results are applied
 * back on the Swing event thread.
 */
package com.syderix.sberai.widget.provider

import com.intellij.diff.DiffContentFactory
import com.intellij.diff.DiffManager
import com.intellij.diff.requests.SimpleDiffRequest
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.VisualPosition
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileTypes.PlainTextFileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.testFramework.LightVirtualFile
import com.intellij.ui.AnimatedIcon
import com.intellij.ui.awt.RelativePoint
import com.intellij.util.ui.JBUI
import com.syderix.sberai.completion.inline.InlineCompletionHandler
import com.syderix.sberai.completion.inline.listeners.diff.DiffContentManager
import com.syderix.sberai.service.chat.ChatService
import com.syderix.sberai.util.string.StringUtils
import com.syderix.sberai.widget.TellaVanIcons
import com.syderix.sberai.widget.common.RoundedTextArea
import com.syderix.sberai.widget.toolWindow.chat.util.ChatUtils
import java.awt.BorderLayout
import java.awt.Cursor
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Font
import java.awt.Point
import java.awt.Rectangle
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.awt.event.KeyListener
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SwingConstants
import javax.swing.SwingUtilities

/**
 * Light service with one shared instance, obtained through the companion getInstance.
 */
@Service
class PopupProvider {

    /**
     * The popup currently tracked; it is replaced on each show and cleared only by disposePopup.
     */
    private var previousPopup: JBPopup? = null
    /**
     * Shared by the Dismiss icon and label of the generate popup, so clicking either closes the
     * tracked popup.
     */
    private val dismissListener = object : MouseAdapter() {
        override fun mouseClicked(e: MouseEvent) {
            disposePopup()
        }
    }

    private val chatService = ChatService()

    /**
     * One busy indicator reused by every popup; adding it to a new text area moves it out of the
     * previous one, because a Swing component has only one parent.
     */
    private val spinner = JLabel(AnimatedIcon.Default(), SwingConstants.RIGHT).apply {
        setSize(24, 24)
        isVisible = false
    }

    /**
     * Cancels the tracked popup only while it is still live, so calling this twice or with nothing
     * shown does nothing.
     */
    fun disposePopup() {
        if (previousPopup?.isDisposed == false){
            previousPopup?.cancel()
            previousPopup = null
        }
    }

    /**
     * The branch is chosen by whether the editor has a selection at the moment of the call.
     */
    fun showPopup(editor: Editor, requestFocus: Boolean = false) {
        if (editor.selectionModel.hasSelection()) {
            showEditPopup(editor, requestFocus)
        } else {
            showGeneratePopup(editor, requestFocus)
        }
    }

    /**
     * Builds the edit popup below the end of the selection; the selection is read again when Enter
     * is pressed, so it must still be there then.
     */
    private fun showEditPopup(editor: Editor, requestFocus: Boolean = false) {
        spinner.isVisible = false
        val textField = RoundedTextArea(
            placeholder = "Editing instructions (esc to close)",
            backgroundColor = ChatUtils.COMPONENT_BACKGROUND_COLOR
        )
        val hintComponent = object : JPanel(BorderLayout()) {
            init {
                // Границы для отступов
                border = JBUI.Borders.empty(8)
                textField.add(spinner)
                textField.columns = 40 // Ширина поля ввода
                textField.font = Font("Arial", Font.PLAIN, 12)

                // An unfocused popup reopens itself with focus on the first click; the reopen
                // disposes this popup through disposePopup.
                if (!requestFocus) {
                    textField.addMouseListener(object : MouseAdapter() {
                        override fun mouseClicked(e: MouseEvent?) {
                            // Обработка клика
                            showEditPopup(editor, true)
                        }
                    })
                }

                    // Обработчик KeyListener для обработки нажатий клавиш
                    textField.addKeyListener(object : KeyListener {
                        override fun keyTyped(e: KeyEvent?) {}

                        override fun keyPressed(e: KeyEvent?) {
                            // Ctrl+Enter is not consumed and falls through to the text area's
                            // default handling.
                            if (e != null && e.keyCode == KeyEvent.VK_ENTER && !e.isControlDown) {
                                e.consume()

                                // Shift+Enter inserts a line break at the caret instead of
                                // submitting.
                                if (e.isShiftDown) {
                                    textField.insert("\n", textField.caretPosition)
                                } else {
                                    val prompt =
                                        "I want you to refactor code with prompt and return edited code\nCode is ${editor.selectionModel.selectedText}\nAnd prompt is ${textField.text}"
                                    // If the document has no backing file, the key is still
                                    // consumed but no request is sent and the spinner stays
                                    // hidden.
                                    val file = FileDocumentManager.getInstance().getFile(editor.document) ?: return
                                    // The selection is captured here on the event thread, because
                                    // the pooled-thread callback may run after the user has
                                    // changed it.
                                    val selectedText: String = editor.selectionModel.selectedText ?: ""
                                    spinner.isVisible = true
                                    // The model call runs off the event thread, and every UI
                                    // change from its callback is posted back with invokeLater.
                                    ApplicationManager.getApplication().executeOnPooledThread {
                                        chatService.getAnswer(prompt, isStream = true) { message, _ ->
                                            SwingUtilities.invokeLater { spinner.isVisible = false }
                                            SwingUtilities.invokeLater {
                                                val code = message.code
                                                // Repacks the popup to its content before showDiff
                                                // cancels it.
                                                previousPopup?.pack(true, true)
                                                // A code block in the answer becomes the right-hand
                                                // side after its indentation and trailing blank
                                                // lines are matched to the selection.
                                                if (code != null) {
                                                    showDiff(
                                                        editor.project,
                                                        selectedText,
                                                        StringUtils.formatIndentAndTrailingEmptyLines(
                                                            selectedText,
                                                            code
                                                        ),
                                                        "Diff",
                                                        file,
                                                        textField.text
                                                    )
                                                } else {
                                                    // With no code block, each trimmed line of the
                                                    // answer text becomes a line comment placed above
                                                    // the unchanged selection; for example, " Use a loop
                                                    // " over "x()" gives a right side of "// Use a loop"
                                                    // followed by "x()".
                                                    showDiff(
                                                        editor.project,
                                                        selectedText,
                                                        StringUtils.formatIndentAndTrailingEmptyLines(
                                                            selectedText,
                                                            message.text.trim()
                                                                .lines().joinToString("\n") { "// ${it.trim()}" }
                                                        ) + "\n" + selectedText,
                                                        "Diff",
                                                        file,
                                                        textField.text
                                                    )
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        override fun keyReleased(e: KeyEvent?) {}
                    })

                isOpaque = false
                // Добавление компонентов

                add(textField, BorderLayout.CENTER)
            }
        }

        // The earlier popup is cancelled before this one is created, so only one stays tracked.
        disposePopup()

        val popup: JBPopup = JBPopupFactory.getInstance()
            .createComponentPopupBuilder(hintComponent, hintComponent)
            .setRequestFocus(requestFocus)
            .setFocusable(true)
            .setCancelOnClickOutside(true)
            .setShowShadow(true)
            .setMovable(true)
            .createPopup()

        // The anchor point is one visual line below the selection end, in the same column, so the
        // popup sits just under the selected text.
        val endOffset = editor.selectionModel.selectionEnd
        val endLogicalPosition = editor.offsetToVisualPosition(endOffset)
        val point: Point =
            editor.visualPositionToXY(VisualPosition(endLogicalPosition.line + 1, endLogicalPosition.column))
        // The popup is placed at that point, or at the bottom-left of the visible area when the
        // point is scrolled out of view.
        determineCoordinatesAndShowPopup(editor, point, popup)

        // Recorded after showing, so the next disposePopup or Backspace cancels this popup.
        previousPopup = popup

        // Backspace closes the popup only when the key reaches the popup content itself.
        popup.content.addKeyListener(object : KeyAdapter() {
            override fun keyPressed(e: KeyEvent?) {
                if (e != null && e.keyCode == KeyEvent.VK_BACK_SPACE) {
                    previousPopup?.cancel()
                    e.consume()
                }
            }
        })

        // Focus is requested only for popups opened with requestFocus, such as a reopen after a
        // click.
        if (requestFocus) {
            textField.requestFocusInWindow()
        }
    }

    /**
     * Takes the visible area as it will be once scrolling finishes, and tests whether the anchor
     * point lies inside it using a 1×1 rectangle. For example, with a visible area at (0,400) of
     * size 800×600 and an anchor at y=1200, the test fails and the popup shows at (0,1000).
     */
    private fun determineCoordinatesAndShowPopup(editor: Editor, selectionEndPoint: Point, popup: JBPopup) {
        val visibleArea: Rectangle = editor.scrollingModel.getVisibleAreaOnScrollingFinished()
        val isIntersectsAreas = Rectangle(selectionEndPoint.x, selectionEndPoint.y, 1, 1).intersects(visibleArea)
        if (isIntersectsAreas) {
            popup.show(RelativePoint(editor.contentComponent, selectionEndPoint))
        } else {
            popup.show(RelativePoint(editor.contentComponent, Point(visibleArea.x, visibleArea.y + visibleArea.height)))
        }
    }

    private fun determineCoordinatesAndShowPopup(
        editor: Editor,
        selectionEndPoint: Point,
        popup: JBPopup,
        popupPrefSize: Dimension
    ) {
        val visibleArea: Rectangle = editor.scrollingModel.getVisibleAreaOnScrollingFinished()
        val isIntersectsAreas = Rectangle(selectionEndPoint.x, selectionEndPoint.y, 1, 1).intersects(visibleArea)
        if (isIntersectsAreas) {
            if (editor.contentComponent.size.height - selectionEndPoint.y < popupPrefSize.height) {
                popup.show(
                    RelativePoint(
                        editor.contentComponent,
                        Point(selectionEndPoint.x, selectionEndPoint.y - popupPrefSize.height)
                    )
                )
            } else {
                popup.show(RelativePoint(editor.contentComponent, selectionEndPoint))
            }
        } else {
            popup.show(
                RelativePoint(
                    editor.contentComponent,
                    Point(visibleArea.x, visibleArea.y + visibleArea.height - popupPrefSize.height)
                )
            )
        }
    }


    /**
     * Builds the generate popup, which sends the whole document split at the caret together with
     * the instruction, and shows the answer as an inline completion.
     */
    private fun showGeneratePopup(editor: Editor, requestFocus: Boolean = false) {
        spinner.isVisible = false
        val textArea = RoundedTextArea(
            placeholder = "Generation prompt (esc to close)",
            backgroundColor = ChatUtils.COMPONENT_BACKGROUND_COLOR
        )
        val hintComponent = object : JPanel(BorderLayout()) {
            init {
                // Границы для отступов
                border = JBUI.Borders.empty(8)
                textArea.add(spinner)
                textArea.columns = 40 // Ширина поля ввода
                textArea.font = Font("Arial", Font.PLAIN, 12)
                if (!requestFocus) {
                    textArea.addMouseListener(object : MouseAdapter() {
                        override fun mouseClicked(e: MouseEvent?) {
                            // Обработка клика
                            showGeneratePopup(editor, true)
                        }
                    })
                }
                    // Обработчик KeyListener для обработки нажатий клавиш
                    textArea.addKeyListener(object : KeyListener {
                        override fun keyTyped(e: KeyEvent?) {}

                        override fun keyPressed(e: KeyEvent?) {
                            if (e != null && e.keyCode == KeyEvent.VK_ENTER && !e.isControlDown) {
                                e.consume()
                                if (e.isShiftDown) {
                                    textArea.insert("\n", textArea.caretPosition)
                                } else {

                                    // The caret offset is read once and used both to split the
                                    // context and as the insertion offset, so both refer to the
                                    // same position.
                                    val caretOffset = editor.caretModel.offset
                                    // With the caret at offset 0, the before-context is empty and
                                    // the whole document becomes the after-context.
                                    val beforeContext = editor.document.text.take(caretOffset)
                                    val afterContext = editor.document.text.drop(caretOffset)

                                    val prompt =
                                        "I want you to generate code using instruction and file context and return generated code\nContext before cursor is $beforeContext\nContext after cursor is $afterContext\nInstruction is \"${textArea.text}\"\nPlease generate ONLY code that can be inserted between provided contexts using provided prompt. Generate ONLY code with NO extra comments"
                                    spinner.isVisible = true
                                    ApplicationManager.getApplication().executeOnPooledThread {
                                        chatService.getAnswer(prompt, isStream = true) { message, _ ->
                                            SwingUtilities.invokeLater { spinner.isVisible = false }
                                            // When the answer has no code block, its whole text is
                                            // used as the completion.
                                            val code = message.code ?: message.text
                                            // The indent is the leading whitespace of the caret's
                                            // line up to the caret. An empty before-context gives
                                            // one empty line and no match, so the indent is "".
                                            val indent = Regex("^\\s+").find(beforeContext.lines().last())?.value ?: ""
                                            SwingUtilities.invokeLater {
                                                // Every line is prefixed with the indent and the
                                                // result is trimmed, which removes the indent from
                                                // the first line, because the caret already sits
                                                // after it. For example, "a\nb" with indent "  "
                                                // becomes "a\n  b".
                                                InlineCompletionHandler.INSTANCE.displayCompletion(
                                                    editor,
                                                    caretOffset,
                                                    code.lines().joinToString("\n") { "$indent$it" }.trim()
                                                )
                                                // The popup closes once the completion is handed
                                                // off.
                                                previousPopup?.cancel()
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        override fun keyReleased(e: KeyEvent?) {}
                    })
                isOpaque = false
                // Добавление компонентов

                add(textArea, BorderLayout.CENTER)

                // Adds a right-aligned Dismiss control under the text area; only the generate
                // popup has it.
                val actionsPanel = JPanel(BorderLayout()).apply {
                    border = JBUI.Borders.emptyTop(8)
                    val dismissPanel = JPanel(FlowLayout(FlowLayout.LEFT, 4, 0))
                    val dismissIcon = JLabel(TellaVanIcons.delete).apply {
                        cursor = Cursor(Cursor.HAND_CURSOR)
                        addMouseListener(dismissListener)
                    }
                    val dismissText = JLabel("Dismiss").apply {
                        cursor = Cursor(Cursor.HAND_CURSOR)
                        addMouseListener(dismissListener)
                    }
                    dismissPanel.add(dismissIcon)
                    dismissPanel.add(dismissText)
                    add(dismissPanel, BorderLayout.EAST)
                }
                add(actionsPanel, BorderLayout.SOUTH)
            }
        }
        // Same single-popup rule as the edit path.
        disposePopup()

        val popup = JBPopupFactory.getInstance()
            .createComponentPopupBuilder(hintComponent, hintComponent)
            .setRequestFocus(requestFocus)
            .setFocusable(true)
            .setCancelOnClickOutside(true)
            .setShowShadow(true)
            .createPopup()

        // With no selection, selectionEnd returns the caret offset, so the popup sits one line
        // below the caret.
        val endOffset = editor.selectionModel.selectionEnd
        val endLogicalPosition = editor.offsetToVisualPosition(endOffset)
        val point = editor.visualPositionToXY(VisualPosition(endLogicalPosition.line + 1, endLogicalPosition.column))
        // Unlike the edit popup, this one is shown at the anchor even when the anchor is out of
        // view, and it is not movable.
        popup.show(RelativePoint(editor.contentComponent, point))
        previousPopup = popup

        popup.content.addKeyListener(object : KeyAdapter() {
            override fun keyPressed(e: KeyEvent?) {
                if (e != null && e.keyCode == KeyEvent.VK_BACK_SPACE) {
                    previousPopup?.cancel()
                    e.consume()
                }
            }
        })
        if (requestFocus) {
            textArea.requestFocusInWindow()
        }
    }

    /**
     * Opens an original-versus-modified pair for the prompt as a separate editor tab. With a null
     * project, nothing happens and the popup stays open.
     */
    private fun showDiff(
        project: Project?,
        content1: String,
        content2: String,
        title: String?,
        originalFile: VirtualFile?,
        prompt: String,
    ) {

        if (project == null) {
            return
        }
        // The popup is cancelled before the diff is opened.
        previousPopup?.cancel()

        // Создаем контенты для левой и правой панелей
        val contentFactory: DiffContentFactory = DiffContentFactory.getInstance()
        val leftContent = contentFactory.create(content1, PlainTextFileType.INSTANCE)
        val rightContent = contentFactory.create(content2, PlainTextFileType.INSTANCE)

        // Определяем заголовок сравнения
        val dialogTitle = title ?: "Diff Viewer"

        // Создаем запрос на отображение различий
        val diffRequest = SimpleDiffRequest(dialogTitle, leftContent, rightContent, "Original", "Modified")

        // Получаем панель для отображения различий
        val diffPanel = DiffManager.getInstance().createRequestPanel(project, project, null)
        diffPanel.setRequest(diffRequest)
        Disposer.dispose(diffPanel)
        // A new in-memory file is created on each call, so repeated submissions open separate
        // tabs.
        val vf = LightVirtualFile("TellaVan.diff")
        vf.fileType = PlainTextFileType.INSTANCE
        vf.isWritable = true
        // The contents, prompt and source file are registered against this virtual file before it
        // is opened, and the open is scheduled only after registration.
        DiffContentManager.setContentForFile(
            vf,
            DiffContentManager.DiffContentEntity(content1, content2, prompt, originalFile, true)
        )
        // The file is opened in a later event-thread pass and gets focus.
        ApplicationManager.getApplication()
            .invokeLater {
                val fileEditorManager = FileEditorManager.getInstance(project)
                fileEditorManager.openFile(vf, true)  // open your custom file in an editor
            }
    }

    /**
     * Returns the application-level instance; its popup tracking and spinner are shared by all
     * editors.
     */
    companion object {
        fun getInstance(): PopupProvider {
            return service()
        }
    }
}
