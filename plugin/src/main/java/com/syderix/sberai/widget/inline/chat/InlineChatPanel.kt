/*
 * Hosts an inline chat prompt inside the editor: a UserInputArea wrapped in an
 * InlineChatContentPanel, drawn on a shadowed, non-opaque panel offset by leftInset. Keystrokes in
 * the text area drive the InlineChatListener and the content panel, while visibleAreaChanged
 * refits the area's column count whenever the editor viewport moves or resizes. Prompt history
 * comes from the project's InlineChatHistoryService, and rememberAndGetUserInput appends the
 * current text to it before returning it.
 */
package com.syderix.sberai.widget.inline.chat

import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.event.VisibleAreaEvent
import com.intellij.openapi.editor.event.VisibleAreaListener
import com.intellij.openapi.project.Project
import com.intellij.util.ui.JBUI
import com.syderix.sberai.history.UserInputHistory
import com.syderix.sberai.inline.InlineChatListener
import com.syderix.sberai.inline.ui.InlineChatContentPanel
import com.syderix.sberai.inline.ui.UserInputArea
import com.syderix.sberai.service.inline.chat.InlineChatHistoryService
import com.syderix.sberai.widget.common.ShadowPanel

import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.awt.event.InputEvent
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent

import kotlin.math.max
import kotlin.math.min

/**
 * Inline chat panel.
 */
internal class InlineChatPanel(
    val project: Project,
    val editor: Editor,
    private val leftInset: Int,
    listener: InlineChatListener
) : ShadowPanel(BorderLayout()),
    VisibleAreaListener {

    /**
     * The history object is fetched from a project-level service, so every panel created for the
     * same project is handed whatever history that service holds.
     */
    private val textArea: UserInputArea = UserInputArea(createPromptHistory())
    /**
     * The content panel shares this text area and listener; setup() runs once here and again when
     * Backspace or Delete is released after the panel is finished.
     */
    private val panel: InlineChatContentPanel = InlineChatContentPanel(editor, textArea, listener).apply { setup() }

    init {
        // Setup inset
        setBorder(JBUI.Borders.empty(2, leftInset, 2, 2))
        setOpaque(false)
        // Width is kept between leftInset + 100 and 600 pixels, while height may grow without
        // bound as text wraps.
        setMinimumSize(Dimension(leftInset + 100, 30))
        setMaximumSize(Dimension(600, Int.MAX_VALUE))

        // Update size on text change
        textArea.addComponentListener(object : ComponentAdapter() {
            // When wrapped text makes the area grow or shrink, the content panel is laid out and
            // repainted again so it tracks the new size.
            override fun componentResized(e: ComponentEvent) {
                panel.revalidate()
                panel.repaint()
            }
        })

        // Add components
        add(this.panel, BorderLayout.CENTER)

        // Add keyboard shortcuts
        textArea.addKeyListener(object : KeyAdapter() {
            override fun keyTyped(e: KeyEvent) {
                if (panel.isFinished) {
                    return
                }
            }

            override fun keyPressed(e: KeyEvent) {
                if (e.keyCode == KeyEvent.VK_ESCAPE) {
                    listener.cancel()
                } else if (e.keyCode == KeyEvent.VK_ENTER) {
                    // modifiersEx == 0 means no modifier at all; consuming the event keeps the
                    // Enter from also reaching the text area.
                    if (e.modifiersEx == 0) {
                        panel.enter() // plain enter submits the input
                        e.consume()
                    } else if (e.modifiersEx == InputEvent.SHIFT_DOWN_MASK) {
                        // Exactly Shift, not Shift plus Ctrl or Meta, so those combinations fall
                        // through to the accept and reject handling in keyReleased.
                        textArea.document.insertString(textArea.caretPosition, "\n", null)
                    }
                }
            }

            override fun keyReleased(e: KeyEvent) {
                // Accept and reject fire on key release with Shift held together with either Ctrl
                // or Meta.
                if ((e.isMetaDown || e.isControlDown) && e.isShiftDown) {
                    if (e.keyCode == KeyEvent.VK_ENTER) {
                        listener.accept()
                    } else if (e.keyCode == KeyEvent.VK_DELETE) {
                        listener.reject()
                    }
                } else if ((e.keyCode == KeyEvent.VK_BACK_SPACE || e.keyCode == KeyEvent.VK_DELETE) && panel.isFinished) {
                    panel.setup()
                }
            }
        })
        textArea.requestFocusInWindow()
    }

    override fun visibleAreaChanged(e: VisibleAreaEvent) {
        // Part of leftInset still on screen after horizontal scrolling: inset 40 with scroll
        // offset 30 leaves 10, and offset 60 leaves 0.
        val insetInLines = max(0, leftInset - editor.scrollingModel.horizontalScrollOffset)
        // With a 1000 px viewport and 10 px of inset left, (1000 - 10) * 0.85 gives 841; the floor
        // is 20.
        val width = max(20, ((editor.scrollingModel.visibleArea.width - insetInLines) * 0.85).toInt())
        val metrics = textArea.getFontMetrics(textArea.font)
        val lineWidth: Int = metrics.charWidth('m')
        // Column count is the width divided by the width of 'm', clamped to 10..200: 841 / 8 gives
        // 105.
        val newValue = max(10, min(200, width / lineWidth))
        if (newValue != textArea.columns) {
            textArea.columns = newValue
        } else {
            // When the column count is unchanged, the layout is still marked invalid so the panel
            // gets laid out again.
            invalidate()
        }
    }

    fun finish() {
        panel.finish()
    }

    fun requestFocusForUserInput() {
        textArea.requestFocusInWindow()
    }

    fun scrollToView() {
        // Grow the bounds so that some space around the panel becomes visible too
        val b = bounds
        // Adds 50 scaled pixels on every side before asking the scroll pane to reveal the area.
        b.grow(JBUI.scale(50), JBUI.scale(50))
        scrollRectToVisible(b)
    }

    /**
     * Reads the text and appends it to the shared history; the text area itself keeps its content.
     */
    fun rememberAndGetUserInput(): String {
        val text = textArea.text
        val history = textArea.history
        history.add(text)
        return text
    }

    @Suppress("UnstableApiUsage")
    private fun createPromptHistory(): UserInputHistory {
        return project.service<InlineChatHistoryService>().history
    }
}
