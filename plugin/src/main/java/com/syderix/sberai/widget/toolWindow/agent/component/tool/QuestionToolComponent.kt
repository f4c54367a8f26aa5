/*
 * Renders the state of a question-asking tool call in the agent tool window. updateComponent picks
 * one child panel from the call's status and places it in the center of the component's
 * BorderLayout. Preparing, running, awaiting, rejected and failed states each get a one-line
 * ToolPanel with an icon. A successful call gets a rounded card, built by createAnswersPanel, that
 * lists each question followed by its answer. The content is rebuilt from scratch on every call,
 * so init must run it once for anything to appear.
 */
package com.syderix.sberai.widget.toolWindow.agent.component.tool

import com.intellij.icons.AllIcons
import com.intellij.openapi.project.Project
import com.intellij.ui.AnimatedIcon
import com.intellij.util.ui.JBUI
import com.syderix.sberai.agent.QuestionToolCall
import com.syderix.sberai.agent.ToolCallStatus
import com.syderix.sberai.agent.formatAnswerText
import com.syderix.sberai.widget.TellaVanBundle
import com.syderix.sberai.widget.TellaVanIcons
import com.syderix.sberai.widget.TellaVanStyle
import com.syderix.sberai.widget.common.RoundedPanel
import com.syderix.sberai.widget.toolWindow.agent.UIUtils
import java.awt.BorderLayout
import java.awt.FlowLayout
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTextArea

class QuestionToolComponent(
    toolCall: QuestionToolCall,
    project: Project
) : AbstractToolComponent<QuestionToolCall>(toolCall, project) {

    init {
        // Builds the first view; without this the component stays empty until updateComponent runs
        // again.
        updateComponent()
    }

    @Suppress("UseJBColor")
    override fun updateComponent() {
        // Drops the previous state's panel first, since each call adds a fresh one and old
        // children would otherwise pile up.
        removeAll()

        // The when is used as an expression without an else, so it must cover every
        // ToolCallStatus, and a new status needs a branch here.
        val content: JComponent = when (toolCall.status) {
            ToolCallStatus.PREPARING,
            ToolCallStatus.RUNNING ->
                ToolPanel.simple(
                    text = TellaVanBundle.message("giga.code.agent.ask_question.preparing"),
                    icon = AnimatedIcon.Default(),
                )

            ToolCallStatus.AWAITING_APPROVAL ->
                ToolPanel.simple(
                    text = TellaVanBundle.message("giga.code.agent.ask_question.awaiting_approval"),
                    icon = AllIcons.General.ContextHelp,
                )

            ToolCallStatus.SUCCESS -> createAnswersPanel()

            ToolCallStatus.REJECTED ->
                ToolPanel.simple(
                    text = TellaVanBundle.message("giga.code.agent.ask_question.rejected"),
                    icon = AllIcons.General.ContextHelp,
                )

            // Prefers the call's own display message and falls back to the generic failure text;
            // the raw errorMessage is only shown as a tooltip.
            ToolCallStatus.FAILED ->
                ToolPanel.simple(
                    text = toolCall.errorDisplayMessage ?: TellaVanBundle.message("giga.code.agent.ask_question.failed"),
                    icon = TellaVanIcons.warning,
                    tooltip = toolCall.errorMessage,
                )
        }

        add(content, BorderLayout.CENTER)
        // Swapping children with removeAll and add does not refresh the screen by itself, so
        // layout and painting are requested explicitly.
        revalidate()
        repaint()
    }

    @Suppress("UseJBColor")
    private fun createAnswersPanel(): JComponent {
        val bodyPanel = JPanel().apply {
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            isOpaque = false
            // From the outside in: 6 px of space, then a 1 px line along the top edge only, then 4
            // px top and 8 px side padding around the question list.
            border = JBUI.Borders.compound(
                JBUI.Borders.compound(
                    JBUI.Borders.emptyTop(6),
                    JBUI.Borders.customLine(UIUtils.userMessageBorder, 1, 0, 0, 0),
                ),
                JBUI.Borders.empty(4, 8, 0, 8),
            )
        }

        // Answers are paired with questions by position. If result is null or holds fewer answers,
        // getOrNull yields null and formatAnswerText receives null; for example, three questions
        // with two answers leave the third answer null.
        toolCall.questions.forEachIndexed { index, q ->
            val answer = toolCall.result?.answers?.getOrNull(index)
            val answerText = formatAnswerText(answer)
            // The last answer gets no bottom padding so the card's own border sets the final gap;
            // every other answer gets 8 px to separate it from the next question.
            val isLast = index == toolCall.questions.lastIndex

            // Read-only, non-focusable, transparent text areas with word wrap let long questions
            // break across lines within the card width.
            bodyPanel.add(JTextArea(q.question).apply {
                font = TellaVanStyle.fonts.label
                foreground = UIUtils.labelForeground
                border = JBUI.Borders.empty(4, 0, 2, 0)
                lineWrap = true
                wrapStyleWord = true
                isEditable = false
                isFocusable = false
                isOpaque = false
            })

            bodyPanel.add(JTextArea(answerText).apply {
                font = TellaVanStyle.fonts.label
                foreground = UIUtils.grayTextColor
                border = JBUI.Borders.empty(0, 0, if (isLast) 0 else 8, 0)
                lineWrap = true
                wrapStyleWord = true
                isEditable = false
                isFocusable = false
                isOpaque = false
            })
        }

        val headerPanel = JPanel(FlowLayout(FlowLayout.LEFT, 4, 0)).apply {
            isOpaque = false
            border = JBUI.Borders.empty(1, 4, 0, 4)
            add(JLabel(AllIcons.General.ContextHelp))
            add(JLabel(TellaVanBundle.message("giga.code.agent.ask_question.answers")).apply {
                font = TellaVanStyle.fonts.label
                foreground = UIUtils.grayTextColor
            })
        }

        // The body and the header band use the same color, so the card reads as one surface.
        val containerColor = UIUtils.textInputBackground

        return RoundedPanel(
            radius = 16,
            backgroundColor = containerColor,
            borderColor = UIUtils.userMessageBorder,
            headerBackground = containerColor,
        ).apply {
            layout = BorderLayout()
            border = JBUI.Borders.empty(8, 1)
            add(headerPanel, BorderLayout.NORTH)
            add(bodyPanel, BorderLayout.CENTER)
            // Derived from the header's preferred size plus 16 px; for example, a 20 px header
            // gives a 36 px header band.
            headerHeight = 16 + headerPanel.preferredSize.height
        }
    }
}
