/*
 * Shows a model's reasoning text under a clickable header that toggles between a collapsed view
 * and an expanded view. Text is split into paragraphs on blank lines. While streaming and
 * collapsed, only the latest paragraph is shown, and each newly appended paragraph replaces the
 * old one after a short fade-out driven by a Swing timer. Once finished and collapsed, only the
 * header remains visible. Every update goes through applyUpdate, which keeps the displayed text,
 * fade state, paragraph count and header icon in step; dispose stops the timer.
 */
package com.syderix.sberai.widget.toolWindow.agent.component.message

import com.intellij.icons.AllIcons
import com.intellij.openapi.Disposable
import com.intellij.ui.AnimatedIcon
import com.intellij.util.ui.GraphicsUtil
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import com.syderix.sberai.widget.TellaVanBundle
import com.syderix.sberai.widget.TellaVanStyle
import com.syderix.sberai.widget.toolWindow.agent.UIUtils
import java.awt.BorderLayout
import java.awt.Component
import java.awt.Cursor
import java.awt.FlowLayout
import java.awt.Graphics
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTextArea
import javax.swing.SwingUtilities
import javax.swing.Timer
import javax.swing.border.EmptyBorder

/**
 * A separator is a newline, a line that is empty or holds only tabs and spaces, then any further
 * such lines; CR before each LF is optional. For example, "a\n  \n\nb" splits into "a" and "b".
 */
private val PARAGRAPH_SEPARATOR = Regex("\\r?\\n[\\t ]*\\r?\\n(?:[\\t ]*\\r?\\n)*")

/**
 * Empty text or text with only whitespace gives an empty list.
 */
internal fun splitReasoningParagraphs(text: String): List<String> = text
    .split(PARAGRAPH_SEPARATOR)
    .map { it.trim() }
    .filter { it.isNotEmpty() }

/**
 * For "a\n\nb", the collapsed view gives "b" and the expanded view gives "a\n\nb"; with no
 * paragraphs, the collapsed view gives "".
 */
internal fun displayedReasoningText(
    text: String,
    expanded: Boolean,
): String = splitReasoningParagraphs(text)
    .let { paragraphs ->
        if (expanded) paragraphs.joinToString("\n\n") else paragraphs.lastOrNull().orEmpty()
    }

internal class ReasoningBlockComponent(
    reasoning: String,
    finished: Boolean,
) : JPanel(BorderLayout()), Disposable {

    private val spinner = AnimatedIcon.Default()
    private val iconLabel = JLabel()
    private val titleLabel = JLabel()
    private val headerPanel = JPanel(FlowLayout(FlowLayout.LEFT, 0, 0))
    private val reasoningText = AlphaTextArea()
    /**
     * Ticks every 20 ms; its listener is attached in init.
     */
    private val fadeTimer = Timer(FADE_TICK_MS, null)

    private var rawReasoning = ""
    var isStreaming = !finished
        private set
    private var isExpanded = false
    private var isHovered = false

    private var fadeStartNanos = 0L
    /**
     * The paragraph that is shown when the running fade finishes; null when no fade is pending.
     */
    private var pendingStreamingText: String? = null
    /**
     * Paragraph count from the previous update, used to detect that a new paragraph has arrived.
     */
    private var previousParagraphCount = 0

    init {
        isOpaque = false
        border = EmptyBorder(JBUI.insets(4, 0, 4, 0))

        headerPanel.isOpaque = false
        headerPanel.cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
        headerPanel.add(iconLabel)
        titleLabel.foreground = UIUtils.grayTextColor
        titleLabel.font = TellaVanStyle.fonts.label
        titleLabel.border = EmptyBorder(JBUI.insetsLeft(4))
        headerPanel.add(titleLabel)

        reasoningText.apply {
            isEditable = false
            isFocusable = false
            isOpaque = false
            lineWrap = true
            wrapStyleWord = true
            foreground = UIUtil.getContextHelpForeground()
            font = TellaVanStyle.fonts.paragraph
            border = EmptyBorder(JBUI.insets(6, 0, 0, 0))
        }

        val mouseListener = object : MouseAdapter() {
            override fun mouseEntered(e: MouseEvent) {
                isHovered = true
                updateHeader()
            }

            override fun mouseExited(e: MouseEvent) {
                // The check is deferred, and the exit point is converted to header coordinates, so
                // moving between the header and its child labels does not clear the hover state.
                SwingUtilities.invokeLater {
                    val headerPoint = SwingUtilities.convertPoint(e.component, e.point, headerPanel)
                    if (!headerPanel.contains(headerPoint)) {
                        isHovered = false
                        updateHeader()
                    }
                }
            }

            override fun mouseClicked(e: MouseEvent) {
                toggleExpanded()
            }
        }
        listOf<Component>(headerPanel, iconLabel, titleLabel).forEach {
            it.addMouseListener(mouseListener)
        }

        // Fades the current paragraph out, then swaps in the latest one.
        fadeTimer.addActionListener {
            // Alpha falls linearly over 200 ms; for example, at 100 ms it is 1 - 100/200 = 0.5.
            val elapsedMs = (System.nanoTime() - fadeStartNanos) / 1_000_000f
            reasoningText.alpha = (1f - elapsedMs / FADE_DURATION_MS).coerceIn(0f, 1f)
            if (elapsedMs >= FADE_DURATION_MS) {
                fadeTimer.stop()
                reasoningText.text = pendingStreamingText.orEmpty()
                pendingStreamingText = null
                reasoningText.alpha = 1f
                refreshLayout()
            } else {
                reasoningText.repaint()
            }
        }

        add(headerPanel, BorderLayout.NORTH)
        add(reasoningText, BorderLayout.CENTER)

        applyUpdate(reasoning, finished)
    }

    fun update(
        newReasoning: String,
        finished: Boolean,
    ) {
        // Skips the work when neither the text nor the streaming state has changed.
        if (newReasoning == rawReasoning && isStreaming == !finished) return
        applyUpdate(newReasoning, finished)
    }

    private fun applyUpdate(
        newReasoning: String,
        finished: Boolean,
    ) {
        val wasStreaming = isStreaming
        rawReasoning = newReasoning
        isStreaming = !finished

        // When streaming ends, the block collapses to the header only.
        if (wasStreaming && finished) {
            isExpanded = false
        }

        val paragraphs = splitReasoningParagraphs(rawReasoning)
        // Requiring a previous count above zero means the first paragraph appears without a fade.
        // For example, going from 2 to 3 paragraphs while streaming and collapsed starts the fade.
        val newParagraphAppended = isStreaming && !isExpanded && paragraphs.size > previousParagraphCount &&
            previousParagraphCount > 0

        if (newParagraphAppended) {
            pendingStreamingText = paragraphs.lastOrNull().orEmpty()
            // A running fade is not restarted; only its pending text is replaced, so the latest
            // paragraph wins.
            if (!fadeTimer.isRunning) {
                fadeStartNanos = System.nanoTime()
                fadeTimer.start()
            }
        } else if (fadeTimer.isRunning && isStreaming && !isExpanded) {
            pendingStreamingText = paragraphs.lastOrNull().orEmpty()
        } else {
            stopFade()
            reasoningText.text = displayedReasoningText(rawReasoning, isExpanded)
        }

        previousParagraphCount = paragraphs.size

        // A finished, collapsed block hides its text and leaves only the header.
        reasoningText.isVisible = isStreaming || isExpanded
        updateHeader()
        refreshLayout()
    }

    fun setFontSize(fontSize: Int) {
        reasoningText.font = TellaVanStyle.fonts.paragraph.deriveFont(fontSize.toFloat())
    }

    private fun toggleExpanded() {
        isExpanded = !isExpanded
        stopFade()
        reasoningText.text = displayedReasoningText(rawReasoning, isExpanded)
        reasoningText.isVisible = isStreaming || isExpanded
        updateHeader()
        refreshLayout()
    }

    private fun updateHeader() {
        titleLabel.text = TellaVanBundle.message(
            if (isStreaming) "giga.code.chat.message.thinking.title" else "giga.code.chat.message.reasoning.title"
        )
        iconLabel.icon = when {
            // Hovering or expanding swaps the spinner for an arrow that shows what a click will
            // do.
            isStreaming && !isHovered && !isExpanded -> spinner
            isExpanded -> AllIcons.General.ArrowUp
            else -> AllIcons.General.ArrowDown
        }
    }

    private fun stopFade() {
        fadeTimer.stop()
        pendingStreamingText = null
        reasoningText.alpha = 1f
    }

    private fun refreshLayout() {
        revalidate()
        repaint()
        // The parent is also revalidated, because this block's height changes with its visible
        // text.
        parent?.revalidate()
        parent?.repaint()
    }

    override fun dispose() {
        fadeTimer.stop()
    }

    /**
     * A text area that paints its contents at the current alpha, so the fade can dim the text.
     */
    private class AlphaTextArea : JTextArea() {
        var alpha: Float = 1f

        override fun paintComponent(graphics: Graphics) {
            val restore = GraphicsUtil.paintWithAlpha(graphics, alpha)
            super.paintComponent(graphics)
            restore.restore()
        }
    }

    companion object {
        private const val FADE_TICK_MS = 20
        private const val FADE_DURATION_MS = 200f
    }
}
