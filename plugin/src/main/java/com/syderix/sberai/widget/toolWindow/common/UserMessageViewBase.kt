/*
 * Shows a chat user message as a rounded bubble with its text and attached files, and can swap
 * that bubble for an editable input. A CardLayout holds the read-only view and, while editing, an
 * EditableUserMessageInput; a click on the bubble opens either quick edit or checkpoint re-edit. A
 * mouse listener registered with the default Toolkit leaves edit mode on clicks elsewhere. The
 * flags editMode, checkpointEditMode, grayed and hasCodeChanges together decide whether the
 * checkpoint button and the redo link are visible. Subclasses put extra content under the bubble
 * through addAdditionalContent, and dispose removes the global listener and the editor.
 */
package com.syderix.sberai.widget.toolWindow.common

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.util.IconUtil
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.components.BorderLayoutPanel
import com.syderix.sberai.agent.ContextFileState
import com.syderix.sberai.widget.TellaVanBundle
import com.syderix.sberai.widget.TellaVanIcons
import com.syderix.sberai.widget.TellaVanStyle
import com.syderix.sberai.widget.common.RoundedPanel
import com.syderix.sberai.widget.common.button.RoundedButton
import com.syderix.sberai.widget.toolWindow.agent.UIUtils
import com.syderix.sberai.widget.toolWindow.agent.component.message.EditableUserMessageInput
import com.syderix.sberai.widget.toolWindow.chat.HasFont
import com.syderix.sberai.widget.toolWindow.chat.StickyUserMessageOverlay
import com.syderix.sberai.widget.toolWindow.chat.input.ContextFile
import com.syderix.sberai.widget.toolWindow.chat.input.ReadOnlyFilesPanel
import com.syderix.sberai.widget.toolWindow.chat.model.ChatMode
import com.syderix.sberai.widget.toolWindow.chat.util.createClickableLabel

import java.awt.AWTEvent
import java.awt.AlphaComposite
import java.awt.BorderLayout
import java.awt.CardLayout
import java.awt.Cursor
import java.awt.FlowLayout
import java.awt.Font
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Toolkit
import java.awt.Window
import java.awt.event.AWTEventListener
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JPanel
import javax.swing.JWindow
import javax.swing.SwingUtilities

/**
 * Base class for user message views.
 * Consolidates common UI creation, rendering, and editing logic.
 */
abstract class UserMessageViewBase(
    private val initialText: String,
    private var initialFiles: List<ContextFileState>,
    protected val project: Project? = null,
    checkpointEnabled: Boolean = false,
    private val quickEditEnabled: Boolean = false,
    private val onCheckpoint: (() -> Unit)? = null,
    private val onRedoCheckpoint: (() -> Unit)? = null,
    private val onQuickEditSend: ((String, List<ContextFile>) -> Unit)? = null,
    private val onEditModeEnter: (() -> Boolean)? = null,
    private val chatMode: ChatMode,
) : JPanel(BorderLayout()), Disposable, HasFont {

    /**
     * Keys for cardPanel: CARD_VIEW holds roundedPanel for the whole lifetime, while CARD_EDIT is
     * bound to a fresh editor each time one is shown.
     */
    companion object {
        private const val CARD_VIEW = "view"
        private const val CARD_EDIT = "edit"
    }

    val roundedPanel: RoundedPanel
    private val checkpointButton: RoundedButton?
    private var hasCodeChanges = false
    private val redoPanel: JPanel?
    private val textArea: TruncatedMessageTextArea
    private val contentPanel: BorderLayoutPanel
    private val readOnlyFilesPanel: ReadOnlyFilesPanel
    private val cardLayout: CardLayout
    private val cardPanel: JPanel
    private val bottomPanel: JPanel

    /**
     * Non-null only while an editor exists; showEditableInput creates it and disposeEditor clears
     * it.
     */
    private var editableInput: EditableUserMessageInput? = null
    /**
     * Registered with the default Toolkit, so it receives mouse events from every window of the
     * application and must be removed when editing ends or the view is disposed.
     */
    private var clickOutsideListener: AWTEventListener? = null
    private var editMode = false
    /**
     * Stays true after dismissCheckpointEdit, so the next click on the bubble reopens the
     * checkpoint editor with the stored callbacks instead of starting a quick edit.
     */
    private var checkpointEditMode = false
    private var checkpointEditSendCallback: ((String, List<ContextFile>) -> Unit)? = null
    private var checkpointClickOutsideCallback: (() -> Unit)? = null
    private var grayed = false
    /**
     * When grayed, every child is drawn at 50% opacity through a SRC_OVER composite; the panel's
     * own background is painted before this and is not dimmed.
     */
    override fun paintChildren(g: Graphics) {
        if (grayed) {
            val g2 = g as Graphics2D
            g2.composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f)
        }
        super.paintChildren(g)
    }

    init {
        val bg = UIUtils.textInputBackground
        val userMessageBorder = UIUtils.userMessageBorder
        roundedPanel = RoundedPanel(backgroundColor = bg, borderColor = userMessageBorder, radius = 28, borderThickness = 1)
        roundedPanel.border = JBUI.Borders.empty(10)
        if (quickEditEnabled) {
            roundedPanel.cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
        }

        // Checkpoint button (top-right), hidden until there are code changes
        checkpointButton = if (checkpointEnabled && onCheckpoint != null) {
            // After construction, visibility is driven by setHasCodeChanges, setGrayed,
            // exitEditMode and resetCheckpointState.
            RoundedButton(
                icon = IconUtil.scale(TellaVanIcons.revert, null, 0.75f),
                radius = 6,
                color = UIUtils.textInputBackground
            ).apply {
                toolTipText = TellaVanBundle.message("giga.code.chat.checkpoint.message.tooltip")
                border = JBUI.Borders.empty(0)
                isVisible = false
                addActionListener { onCheckpoint.invoke() }
            }
        } else null

        // Redo panel (bottom-right), hidden until requested
        redoPanel = if (checkpointEnabled && onRedoCheckpoint != null) {
            JPanel(FlowLayout(FlowLayout.TRAILING, 0, 0)).apply {
                isOpaque = false
                isVisible = false
                // The redo click first resets checkpoint state, which closes any open editor and
                // hides this panel, and only then calls onRedoCheckpoint.
                add(createClickableLabel(TellaVanBundle.message("giga.code.chat.checkpoint.redo.text")) {
                    resetCheckpointState()
                    onRedoCheckpoint.invoke()
                })
            }
        } else null

        textArea = TruncatedMessageTextArea(initialText, quickEditEnabled)
        textArea.isEditable = false
        // Not focusable, so a press goes to editClickListener and does not place a caret in the
        // text.
        textArea.isFocusable = false
        textArea.lineWrap = true
        textArea.wrapStyleWord = true
        textArea.background = UIUtils.textInputBackground
        textArea.font = TellaVanStyle.fonts.label
        // Turning off the drop target stops text or files dragged onto the message from being
        // inserted into it.
        textArea.dropTarget?.isActive = false
        if (quickEditEnabled) {
            textArea.cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
        }

        readOnlyFilesPanel = ReadOnlyFilesPanel(project, initialFiles)

        cardLayout = CardLayout()
        cardPanel = JPanel(cardLayout).apply { isOpaque = false }

        bottomPanel = JPanel(BorderLayout()).apply { isOpaque = false }

        contentPanel = BorderLayoutPanel().apply {
            isOpaque = false
            addToCenter(textArea)
            checkpointButton?.let {
                val wrapper = JPanel(BorderLayout()).apply {
                    isOpaque = false
                    // The flow panel sits at NORTH, so the button keeps its preferred size at the
                    // top-right instead of stretching to the text's height.
                    add(JPanel(FlowLayout(FlowLayout.TRAILING, 0, 0)).apply {
                        isOpaque = false
                        add(it)
                    }, BorderLayout.NORTH)
                }
                addToRight(wrapper)
            }
        }

        // Click anywhere on message to enter edit mode (quick edit or checkpoint re-edit)
        val editClickListener = object : MouseAdapter() {
            // Checkpoint re-edit takes priority over quick edit. If neither opens an editor (both
            // disabled, no project, or onEditModeEnter returned false), the click expands the
            // truncated text instead.
            override fun mousePressed(e: MouseEvent) {
                if (editMode) return
                if (checkpointEditMode && checkpointEditSendCallback != null) {
                    reenterCheckpointEditMode()
                } else if (quickEditEnabled && onQuickEditSend != null) {
                    enterQuickEditMode()
                }
                if (!editMode) {
                    textArea.showFullText()
                }
            }
        }
        roundedPanel.addMouseListener(editClickListener)
        textArea.addMouseListener(editClickListener)

        // The files panel is attached only when files were present at construction.
        if (initialFiles.isNotEmpty()) {
            roundedPanel.add(readOnlyFilesPanel, BorderLayout.NORTH)
        }
        roundedPanel.add(contentPanel, BorderLayout.CENTER)
        cardPanel.add(roundedPanel, CARD_VIEW)
        add(cardPanel, BorderLayout.CENTER)

        // Bottom panel: redo link (right) + attachments (center, added by subclasses)
        redoPanel?.let { bottomPanel.add(it, BorderLayout.EAST) }
        add(bottomPanel, BorderLayout.SOUTH)
        border = JBUI.Borders.empty(4, 2, 0, 2)
    }

    protected fun getTextArea(): TruncatedMessageTextArea = textArea

    /**
     * The flag is stored even while grayed or editing, so exitEditMode and resetCheckpointState
     * can later show the button from it.
     */
    fun setHasCodeChanges(value: Boolean) {
        hasCodeChanges = value
        if (!grayed && !editMode) {
            checkpointButton?.isVisible = value
        }
    }

    /**
     * For example, setGrayed(true, showRedo = true) shows the redo link and hides the button.
     * setGrayed(false) while not editing, with hasCodeChanges true, hides redo and shows the
     * button.
     */
    fun setGrayed(value: Boolean, showRedo: Boolean = false) {
        grayed = value
        redoPanel?.isVisible = showRedo
        checkpointButton?.isVisible = !value && !showRedo && !editMode && hasCodeChanges
        repaint()
    }

    /**
     * Any editor opened later is seeded from initialFiles, so this also changes what the next edit
     * starts with.
     */
    fun updateInitialFiles(files: List<ContextFileState>) {
        initialFiles = files
        readOnlyFilesPanel.setFiles(files)
    }

    protected fun addAdditionalContent(content: JComponent) {
        bottomPanel.add(content, BorderLayout.CENTER)
    }

    /**
     * Only the CENTER slot is removed, so the redo link at EAST remains; the cast relies on the
     * BorderLayout given in init.
     */
    protected fun clearAdditionalContent() {
        val layout = bottomPanel.layout as BorderLayout
        val center = layout.getLayoutComponent(BorderLayout.CENTER)
        if (center != null) bottomPanel.remove(center)
    }

    /**
     * onEditModeEnter may veto entry by returning false; the !! relies on mousePressed having
     * checked onQuickEditSend for null.
     */
    private fun enterQuickEditMode() {
        // Ask caller if edit mode is allowed
        if (onEditModeEnter != null && !onEditModeEnter.invoke()) {
            return
        }

        editMode = true
        checkpointEditMode = false
        // Escape here leaves edit mode fully and clears any checkpoint callbacks.
        showEditableInput(onQuickEditSend!!) { exitEditMode() }
    }

    /**
     * checkpointEditMode is left true, so Escape dismisses the editor but keeps the callbacks for
     * another re-entry.
     */
    private fun reenterCheckpointEditMode() {
        val onSend = checkpointEditSendCallback ?: return

        if (onEditModeEnter != null && !onEditModeEnter.invoke()) {
            return
        }

        editMode = true
        showEditableInput(onSend) { dismissCheckpointEdit() }
    }

    /**
     * Enabling needs a non-null onSend; any other call goes to exitEditMode, which does nothing
     * unless an edit is open. This path does not consult onEditModeEnter.
     */
    fun setCheckpointEditMode(
        enabled: Boolean,
        onSend: ((String, List<ContextFile>) -> Unit)? = null,
        onClickOutside: (() -> Unit)? = null,
    ) {
        if (enabled && onSend != null) {
            editMode = true
            checkpointEditMode = true
            checkpointEditSendCallback = onSend
            checkpointClickOutsideCallback = onClickOutside
            showEditableInput(onSend) { dismissCheckpointEdit() }
        } else {
            exitEditMode()
        }
    }

    /**
     * Unlike exitEditMode, this has no early return, and the button follows hasCodeChanges
     * whatever the grayed state.
     */
    fun resetCheckpointState() {
        editMode = false
        checkpointEditMode = false
        checkpointEditSendCallback = null
        checkpointClickOutsideCallback = null
        closeEditor()
        redoPanel?.isVisible = false
        checkpointButton?.isVisible = hasCodeChanges
    }

    /**
     * State is kept first, then the caller is told the checkpoint edit was dismissed.
     */
    private fun dismissCheckpointEdit() {
        exitEditMode(keepCheckpointState = true)
        checkpointClickOutsideCallback?.invoke()
    }

    /**
     * With keepCheckpointState true, the redo link stays visible and the button is hidden; with
     * false, redo is hidden and the button follows hasCodeChanges. The early return makes a second
     * exit, such as Escape followed by a click outside, do nothing.
     */
    fun exitEditMode(keepCheckpointState: Boolean = false) {
        if (!editMode) return
        editMode = false
        if (!keepCheckpointState) {
            checkpointEditMode = false
            checkpointEditSendCallback = null
            checkpointClickOutsideCallback = null
        }
        closeEditor()
        redoPanel?.isVisible = keepCheckpointState
        checkpointButton?.isVisible = !keepCheckpointState && hasCodeChanges
    }

    /**
     * The listener is removed first so no further click-outside exit can be queued, and the view
     * card is shown before the editor component is removed.
     */
    private fun closeEditor() {
        uninstallClickOutsideListener()
        cardLayout.show(cardPanel, CARD_VIEW)
        disposeEditor()
        revalidate()
        repaint()
    }

    /**
     * Removing any previous listener first keeps at most one registered.
     */
    private fun installClickOutsideListener() {
        uninstallClickOutsideListener()
        clickOutsideListener = AWTEventListener { event ->
            if (event.id != MouseEvent.MOUSE_PRESSED || !editMode) return@AWTEventListener

            // The cast holds because only MOUSE_EVENT_MASK events arrive and the id was checked to
            // be a press.
            val mouseEvent = event as MouseEvent
            val source = mouseEvent.component ?: return@AWTEventListener
            val input = editableInput ?: return@AWTEventListener

            // Skip clicks on the sticky message overlay and on popup or dialog windows
            if (source is StickyUserMessageOverlay) return@AWTEventListener
            // Clicks in popups, dialogs and JWindows are ignored, so completion lists or dialogs
            // opened from the editor do not close it.
            val sourceWindow = SwingUtilities.getWindowAncestor(source)
            if (sourceWindow is JWindow || sourceWindow is JDialog || sourceWindow?.type == Window.Type.POPUP) {
                return@AWTEventListener
            }

            // Check if click is inside the editable input or redo panel
            val inPointInput = SwingUtilities.convertPoint(source, mouseEvent.point, input)
            // The point is converted into the editor's coordinates, so contains tests it against
            // the editor's own bounds.
            val insideInput = input.contains(inPointInput)

            val redo = redoPanel
            val insideRedo = if (redo != null) {
                val rPoint = SwingUtilities.convertPoint(source, mouseEvent.point, redo)
                redo.isVisible && redo.contains(rPoint)
            } else false

            if (!insideInput && !insideRedo) {
                // The exit runs after the current event has been dispatched, and
                // checkpointEditMode is read at that later time.
                SwingUtilities.invokeLater {
                    if (checkpointEditMode) {
                        dismissCheckpointEdit()
                    } else {
                        exitEditMode()
                    }
                }
            }
        }
        // The mask also delivers releases, clicks and enter/exit events; the id check above
        // ignores all but presses.
        Toolkit.getDefaultToolkit().addAWTEventListener(clickOutsideListener, AWTEvent.MOUSE_EVENT_MASK)
    }

    private fun uninstallClickOutsideListener() {
        clickOutsideListener?.let { Toolkit.getDefaultToolkit().removeAWTEventListener(it) }
        clickOutsideListener = null
    }

    /**
     * Without a project, editMode is reset and nothing is shown, so mousePressed then expands the
     * text. The editor always starts from initialText and the current initialFiles.
     */
    private fun showEditableInput(onSend: (String, List<ContextFile>) -> Unit, onEscape: () -> Unit) {
        val proj = project ?: run {
            editMode = false
            return
        }

        disposeEditor()

        editableInput = EditableUserMessageInput(
            project = proj,
            initialText = initialText,
            initialFiles = initialFiles,
            onSend = onSend,
            onEscape = onEscape,
            chatMode = chatMode,
        )
        // Keep redo link visible in checkpoint edit mode
        redoPanel?.isVisible = checkpointEditMode
        // The new editor is bound to CARD_EDIT, then that card is shown; the previous editor was
        // removed by disposeEditor above.
        cardPanel.add(editableInput!!, CARD_EDIT)
        cardLayout.show(cardPanel, CARD_EDIT)
        revalidate()
        repaint()

        // Focus goes to the editor before the click-outside listener starts watching presses.
        editableInput?.requestFocusOnTextArea()
        installClickOutsideListener()
    }

    /**
     * The component is removed from cardPanel before Disposer.dispose, so the layout no longer
     * refers to a disposed editor.
     */
    private fun disposeEditor() {
        editableInput?.let {
            cardPanel.remove(it)
            Disposer.dispose(it)
        }
        editableInput = null
    }

    /**
     * Removing the Toolkit listener matters most here, since it would otherwise keep receiving
     * application-wide events after the view is gone.
     */
    override fun dispose() {
        uninstallClickOutsideListener()
        disposeEditor()
    }

    override fun setFontSize(fontSize: Int) {
        // Only the message text follows the size; it is derived from the label font with the style
        // forced to plain.
        textArea.font = TellaVanStyle.fonts.label.deriveFont(Font.PLAIN, fontSize.toFloat())
    }
}
