/*
 * Shows attached code snippets and rule files as small rounded chips, laid out left to right with
 * 4-pixel gaps and wrapping as FlowLayout does. Each addSnippet or addRule call appends one chip,
 * so chips appear in call order and repeated calls add duplicates. Clicking a chip opens the
 * related file in the editor and constructs a TelemetryData value with an event name specific to
 * the chip kind. Snippet chips show the file name plus a line range when they cover only part of a
 * file, while rule chips show the file name without its extension followed by a muted "Rule" tag.
 */
package com.syderix.sberai.widget.toolWindow.chat

import com.intellij.openapi.project.Project
import com.intellij.ui.components.JBLabel
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import com.syderix.sberai.client.chat.model.CodeSnippet
import com.syderix.sberai.client.chat.model.RuleFile
import com.syderix.sberai.util.FileEditorUtils
import com.syderix.sberai.util.UiUtils
import com.syderix.sberai.widget.action.telemetry.TelemetryData
import com.syderix.sberai.widget.common.RoundedPanel
import com.syderix.sberai.widget.toolWindow.chat.util.ChatUtils
import java.awt.BorderLayout
import java.awt.FlowLayout
import java.nio.file.Paths
import javax.swing.JPanel
import kotlin.io.path.nameWithoutExtension

/**
 * Panel for displaying list of code snippets and rules.
 * They are displayed as small rounded buttons with file names;
 * clicking on them opens the file in the editor.
 */
class SnippetPanel(private val project: Project) : JPanel(FlowLayout(FlowLayout.LEFT, 4, 4)) {

    /**
     * No border and no opaque fill, so the surrounding chat background shows between the chips.
     */
    init {
        border = JBUI.Borders.empty()
        isOpaque = false
    }

    fun addSnippet(snippet: CodeSnippet) {
        add(buildSnippetLabel(snippet))
    }

    fun addRule(rule: RuleFile) {
        add(buildRuleLabel(rule))
    }

    /**
     * Creates a small rounded button for a snippet with file name.
     * Clicking opens the corresponding fragment in the code editor.
     */
    private fun buildSnippetLabel(snippet: CodeSnippet): JPanel {
        // Both bounds are shifted up by one for display; from = 9 and to = 19 produce the label
        // text 10-20.
        val from = snippet.from + 1
        val to = snippet.to + 1

        // The click handler opens the snippet through ChatUtils rather than opening the file path
        // directly.
        return RoundedPanel(
            layout = BorderLayout(),
            borderInsets = JBUI.insets(1, 8, 2, 8),
            borderColor = UiUtils.BUTTON_BORDER_COLOR,
            radius = 20, // Fully rounded
            borderThickness = 1,
            hoverBackgroundColor = null,
            enableInteractiveEffects = true,
            onClick = {
                ChatUtils.openInEditor(project, snippet)
                TelemetryData("chat_window.chat.snippet.click")
            }
        ).apply {
            isOpaque = false
            // Keeps only the text after the last '/', so "src/app/Main.kt" becomes "Main.kt"; a
            // path with no slash is shown whole.
            val fileName = snippet.filePath.split("/").last()
            // A partial snippet reads like "Main.kt 10-20"; a full-file snippet shows just the
            // name.
            add(
                // Show file name only (for small button)
                JBLabel(
                    fileName + if (!snippet.isFullFile) " $from-$to" else "",
                    UIUtil.ComponentStyle.SMALL,
                ),
                BorderLayout.CENTER
            )
        }
    }

    private fun buildRuleLabel(rule: RuleFile): JPanel {
        // Same chip styling as snippets, but clicks open the rule by its path through
        // FileEditorUtils.
        return RoundedPanel(
            layout = BorderLayout(),
            borderInsets = JBUI.insets(1, 8, 2, 8),
            borderColor = UiUtils.BUTTON_BORDER_COLOR,
            radius = 20, // Fully rounded
            borderThickness = 1,
            hoverBackgroundColor = null,
            enableInteractiveEffects = true,
            onClick = {
                FileEditorUtils.openFileInEditor(rule.path, project)
                TelemetryData("chat_window.chat.rule.click")
            }
        ).apply {
            isOpaque = false
            // The name is taken without its extension, so "rules/style.md" is shown as "style".
            val path = Paths.get(rule.path)
            // The leading space separates the tag from the file name, and the context-help colour
            // mutes it.
            val ruleLabel = JBLabel(" Rule", UIUtil.ComponentStyle.SMALL).apply {
                foreground = UIUtil.getContextHelpForeground()
            }
            val fileLabel = JBLabel(path.nameWithoutExtension, UIUtil.ComponentStyle.SMALL)

            // WEST before CENTER places the file name first and the " Rule" tag after it.
            add(fileLabel, BorderLayout.WEST)
            add(ruleLabel, BorderLayout.CENTER)
        }
    }
}
