/*
 * Shows an inline chat box over the editor: a text area, a close icon, and a bottom row that
 * switches among three panels. setup shows the submit button. enter locks non-blank input, shows
 * an indeterminate progress bar and then notifies the listener. finish shows reject and accept
 * buttons and greys the text. The buttons and the close icon only forward to InlineChatListener.
 * paintComponent draws the frame itself: a rounded box with a downward pointer at the bottom-left,
 * an offset shadow, and the editor's background.
 */
package com.syderix.sberai.inline.ui

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.ui.VerticalFlowLayout
import com.intellij.util.ui.JBUI
import com.syderix.sberai.inline.InlineChatListener
import com.syderix.sberai.widget.TellaVanBundle
import com.syderix.sberai.widget.TellaVanIcons
import com.syderix.sberai.widget.TellaVanStyle

import java.awt.BasicStroke
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Cursor
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.geom.AffineTransform
import java.awt.geom.Path2D

import javax.swing.Box
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JProgressBar
import javax.swing.JTextArea

class InlineChatContentPanel(
    private val editor: Editor,
    private val textArea: JTextArea,
    private val listener: InlineChatListener,
) : JPanel(BorderLayout()) {
    // Parameters of the custom panel border drawn in paintComponent
    private val shadowSize = 5
    private val cornerRadius = 8
    /**
     * The shadow is the same shape moved shadowSize right and down; an alpha of 40 out of 255
     * keeps it faint.
     */
    private val shadowColor = Color(0, 0, 0, 40)
    private val borderColor = Color(128, 128, 128, 128)
    private val borderThickness = 1
    /**
     * This is the pointer's height: the box's bottom edge sits triangleSize above h, and the tip
     * reaches h.
     */
    private val triangleSize = 6
    private val rightMargin = 3.0

    private val closeButton = createCloseButton()
    /**
     * This is captured at construction so that setup can undo the grey that finish applies.
     */
    private val originalTextColor = textArea.foreground
    private val greyTextColor = Color(128, 128, 128, 200)

    /**
     * This is true from finish until the next setup; enter leaves it unchanged.
     */
    var isFinished = false
        private set

    init {
        // The panel is non-opaque so that the corners, shadow and pointer area stay transparent,
        // while paintComponent fills only the shape.
        isOpaque = false

        border = JBUI.Borders.empty(4, 10, 0, 8)
        add(textArea, BorderLayout.CENTER)

        val southPanel = JPanel(VerticalFlowLayout(0, 0, 0, false, false)).also {
            it.isOpaque = false
            it.add(closeButton)
        }
        add(southPanel, BorderLayout.LINE_END)
        putClientProperty("AuxEditorComponent", true)
    }

    private fun createCloseButton(): JComponent {
        return JLabel(TellaVanIcons.close).apply {
            border = JBUI.Borders.empty(3, 7, 3, 7)
            preferredSize = Dimension(19, 19)
            toolTipText = TellaVanBundle.message("giga.code.inline.chat.close.button.tooltip")
            isOpaque = false
            cursor = Cursor.getDefaultCursor()

            addMouseListener(object : MouseAdapter() {
                override fun mouseClicked(e: MouseEvent) {
                    listener.cancel()
                }
            })
        }
    }

    /**
     * All three bottom panels share this border. The 16 px bottom inset exceeds the 11 px
     * (triangleSize 6 + shadowSize 5) that lie below the box's bottom edge.
     */
    private val subPanelBorder = JBUI.Borders.empty(0, 0, 16, 12)

    private val submitPanel = JPanel(BorderLayout()).also {
        // The Boolean result of enter is ignored here, so a blank prompt just leaves the submit
        // row in place.
        val submitButton = InlineChatButton(
            TellaVanBundle.message("giga.code.inline.chat.submit.button.text")
        ) { enter() }
        val rightPanel = JPanel(BorderLayout()).also {
            it.isOpaque = false
            it.add(submitButton, BorderLayout.LINE_END)
        }

        it.border = subPanelBorder
        it.isOpaque = false
        it.cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
        it.add(rightPanel, BorderLayout.LINE_END)
    }

    private val progressPanel = JPanel(BorderLayout()).also {
        it.isOpaque = false
        it.border = subPanelBorder
        it.add(Box.createVerticalStrut(JBUI.scale(8)), BorderLayout.PAGE_START)
        it.add(JProgressBar().also { bar -> bar.isIndeterminate = true }, BorderLayout.CENTER)
        it.add(Box.createVerticalStrut(JBUI.scale(8)), BorderLayout.PAGE_END)
    }

    private val acceptRejectPanel = JPanel(BorderLayout()).also {
        val label = JLabel(TellaVanBundle.message("giga.code.inline.chat.reprompt.label"))
            .also { l ->
                l.foreground = Color(156, 163, 175)
                l.font = TellaVanStyle.fonts.small
                l.border = JBUI.Borders.emptyLeft(4)
            }

        val cancelButton = InlineChatButton(
            TellaVanBundle.message("giga.code.inline.chat.reject.all.button.text")
        ) { listener.reject() }

        val okButton = InlineChatButton(
            TellaVanBundle.message("giga.code.inline.chat.accept.all.button.text")
        ) { listener.accept() }

        val rightPanel = JPanel(FlowLayout()).also { p ->
            p.isOpaque = false
            p.add(cancelButton)
            p.add(okButton)
            p.border = JBUI.Borders.empty()
        }

        it.border = subPanelBorder
        it.isOpaque = false
        it.add(rightPanel, BorderLayout.LINE_END)
    }

    /**
     * init adds no bottom panel, so the submit row appears only after this call. Container.remove
     * ignores non-children, so setup, enter and finish can follow one another in any order; each
     * one swaps the PAGE_END slot and then revalidates.
     */
    fun setup() {
        remove(progressPanel)
        remove(acceptRejectPanel)
        add(submitPanel, BorderLayout.PAGE_END)
        isFinished = false
        revalidate()
        repaint()
        textArea.foreground = originalTextColor
    }

    /**
     * This returns false and changes nothing when the text is empty or only whitespace. Otherwise
     * the area becomes read-only, and the listener is told only after the progress row is in
     * place.
     */
    fun enter(): Boolean {
        val text = textArea.text
        if (text.isBlank()) return false
        textArea.isEditable = false
        remove(submitPanel)
        remove(acceptRejectPanel)
        add(progressPanel, BorderLayout.PAGE_END)
        revalidate()
        repaint()
        listener.enter()
        return true
    }

    fun finish() {
        remove(submitPanel)
        remove(progressPanel)
        add(acceptRejectPanel, BorderLayout.PAGE_END)
        revalidate()
        repaint()
        isFinished = true
        textArea.foreground = greyTextColor
    }

    override fun paintComponent(g: Graphics) {
        super.paintComponent(g)

        val g2 = g as Graphics2D
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)

        // Space for the shadow comes off the right and bottom. For example, at 300×80, w=295 and
        // h=75, the top edge ends at x=284 (295-8-3), the right edge sits at x=291.5, and the box
        // bottom is at y=69 (75-6).
        val w = width - shadowSize
        val h = height - shadowSize

        val shape = Path2D.Double()

        // Points are inset by half the stroke width so that the 1 px border stays inside the
        // component.
        shape.moveTo(borderThickness / 2.0, cornerRadius.toDouble())

        shape.quadTo(
            borderThickness / 2.0,
            borderThickness / 2.0,
            cornerRadius.toDouble(),
            borderThickness / 2.0
        )

        shape.lineTo(w.toDouble() - cornerRadius - rightMargin, borderThickness / 2.0)

        shape.quadTo(
            w - borderThickness / 2.0 - rightMargin,
            borderThickness / 2.0,
            w - borderThickness / 2.0 - rightMargin,
            cornerRadius.toDouble()
        )
        shape.lineTo(w - borderThickness / 2.0 - rightMargin, (h - cornerRadius).toDouble() - triangleSize)

        shape.quadTo(
            w - borderThickness / 2.0 - rightMargin,
            h.toDouble() - triangleSize,
            w.toDouble() - cornerRadius - rightMargin,
            h.toDouble() - triangleSize
        )

        val triangleTipY = h.toDouble()

        // The bottom edge runs left to x=triangleSize, a diagonal then drops to the tip at the
        // left edge (y=h), and the left edge closes the path upward.
        shape.lineTo(triangleSize.toDouble(), h.toDouble() - triangleSize)

        shape.lineTo(borderThickness / 2.0, triangleTipY)

        shape.lineTo(borderThickness / 2.0, cornerRadius.toDouble())

        // The shadow is painted first; the fill then hides all of it except the offset strip, and
        // the border is drawn last.
        g2.color = shadowColor
        val translatedShadowShape =
            shape.createTransformedShape(AffineTransform.getTranslateInstance(shadowSize.toDouble(), shadowSize.toDouble()))
        g2.fill(translatedShadowShape)

        // This colour is read from the editor's colour scheme on every paint.
        g2.color = editor.colorsScheme.defaultBackground
        g2.fill(shape)

        g2.color = borderColor
        g2.stroke = BasicStroke(borderThickness.toFloat())
        g2.draw(shape)
    }
}
