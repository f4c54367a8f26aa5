/*
 * Shows one diff tool call in the agent tool window as a rounded card. The card has a header with
 * an icon, the file name, added and removed line counts, an accepted or rejected mark and an
 * expand arrow, plus a hidden content area that holds an embedded unified diff viewer. The
 * constructor builds the panels once, then updateComponent picks what to show from
 * toolCall.status: a spinner for PREPARING, the full header and a viewer built on first use for
 * the four active or finished statuses, and a warning panel in place of the card for FAILED. The
 * inline viewer shows only the changed region, trimmed by trimUnchangedLines, while clicking the
 * file name opens the untrimmed texts in the IDE diff window.
 */
package com.syderix.sberai.widget.toolWindow.agent.component.tool

import com.intellij.diff.DiffManager
import com.intellij.diff.comparison.ComparisonManager
import com.intellij.diff.comparison.ComparisonPolicy
import com.intellij.diff.comparison.DiffTooBigException
import com.intellij.diff.tools.fragmented.UnifiedDiffViewer
import com.intellij.icons.AllIcons
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.progress.DumbProgressIndicator
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.project.Project
import com.intellij.ui.AnimatedIcon
import com.intellij.ui.components.JBLabel
import com.intellij.util.ui.JBUI
import com.syderix.sberai.agent.DiffToolCall
import com.syderix.sberai.agent.ToolCallStatus
import com.syderix.sberai.service.logging.send
import com.syderix.sberai.widget.TellaVanBundle
import com.syderix.sberai.widget.TellaVanIcons
import com.syderix.sberai.widget.TellaVanStyle
import com.syderix.sberai.widget.common.RoundedPanel
import com.syderix.sberai.widget.toolWindow.agent.UIUtils
import com.syderix.sberai.widget.toolWindow.agent.component.diff.DiffUtils

import java.awt.BorderLayout
import java.awt.Cursor
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.dnd.DropTarget
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.io.File

import javax.swing.JPanel

class DiffToolComponent(
    tool: DiffToolCall,
    project: Project,
) : AbstractToolComponent<DiffToolCall>(tool, project) {
    companion object {
        /**
         * Number of unchanged lines kept on each side of the changed region, both before the first
         * difference and after the last one.
         */
        private const val CONTEXT_LINES = 1

        /**
         * Cuts the common leading and trailing lines of both texts, keeping
         * [CONTEXT_LINES] lines of context around the changed region.
         */
        fun trimUnchangedLines(
            oldContent: String?,
            newContent: String,
        ): Pair<String, String> {
            // A null old text marks a new file, so nothing is trimmed and the old side becomes an
            // empty string.
            if (oldContent == null) return "" to newContent

            val oldLines = oldContent.lines()
            val newLines = newContent.lines()

            if (oldLines.isEmpty() || newLines.isEmpty()) return oldContent to newContent

            // zip stops at the shorter list, so if one text is a prefix of the other, no pair
            // differs and the index falls back to the shorter length; for old [a,b,c] and new
            // [a,b,c,d] this gives 3.
            val firstDiffIndex =
                oldLines.zip(newLines).indexOfFirst { (old, new) -> old != new }
                    .takeIf { it >= 0 }
                    ?: minOf(oldLines.size, newLines.size)

            // Steps back to keep one line of leading context, clamped at 0; an index of 3 gives a
            // start of 2.
            val startIndex = maxOf(0, firstDiffIndex - CONTEXT_LINES)

            var oldEndIndex = oldLines.lastIndex
            var newEndIndex = newLines.lastIndex
            // Walks both ends back over the shared trailing lines but never to or past startIndex,
            // so the kept prefix and suffix cannot overlap; for old [a,b,X,c,d] and new
            // [a,b,Y,c,d] both ends stop at 2.
            while (oldEndIndex > startIndex &&
                newEndIndex > startIndex &&
                oldLines[oldEndIndex] == newLines[newEndIndex]
            ) {
                oldEndIndex--
                newEndIndex--
            }

            // Adds one trailing context line back, clamped to the last index; in the example above
            // both ends become 3, so the result is b,X,c against b,Y,c.
            oldEndIndex = minOf(oldLines.lastIndex, oldEndIndex + CONTEXT_LINES)
            newEndIndex = minOf(newLines.lastIndex, newEndIndex + CONTEXT_LINES)

            // subList's end is exclusive, hence the +1; the prefix example [a,b,c] against
            // [a,b,c,d] ends up as [c] against [c,d].
            val trimmedOldContent =
                oldLines.subList(startIndex, oldEndIndex + 1).joinToString("\n")
            val trimmedNewContent =
                newLines.subList(startIndex, newEndIndex + 1).joinToString("\n")

            return trimmedOldContent to trimmedNewContent
        }
    }

    /**
     * Last path segment, used for the label text and to look up the file-type icon.
     */
    private val fileName = File(toolCall.filePath).name
    /**
     * Stays null until initializeDiffViewer builds the inline viewer.
     */
    private var diffViewer: UnifiedDiffViewer? = null
    /**
     * Tracks whether contentPanel is shown; showExecutingState resets it to false.
     */
    private var isExpanded = false
    /**
     * Guards initializeUI so the panels are built and added only once.
     */
    private var isInitialized = false
    private val animatedIcon = AnimatedIcon.Default()

    private val iconLabel =
        JBLabel().apply {
            preferredSize = Dimension(14, 14)
        }

    private val fileNameLabel =
        JBLabel(fileName).apply {
            foreground = UIUtils.labelForeground
            font = TellaVanStyle.fonts.small
            cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
            addMouseListener(
                object : MouseAdapter() {
                    // Opens the full diff window; openDiff ignores clicks unless the status is one
                    // of its four allowed values.
                    override fun mouseClicked(e: MouseEvent) = openDiff()
                },
            )
        }

    private val statsLabels = StatsLabels()

    private val statusIcon =
        JBLabel().apply {
            isVisible = false
        }

    private val expandButton =
        JBLabel(AllIcons.General.ArrowDown).apply {
            cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
            isVisible = false
            addMouseListener(
                object : MouseAdapter() {
                    override fun mouseClicked(e: MouseEvent) {
                        // Same four statuses in which showCompletedState builds the viewer, so
                        // expanding only ever reveals a content panel that has been filled.
                        if (toolCall.status in
                            listOf(
                                ToolCallStatus.SUCCESS,
                                ToolCallStatus.REJECTED,
                                ToolCallStatus.AWAITING_APPROVAL,
                                ToolCallStatus.RUNNING,
                            )
                        ) {
                            toggleExpanded()
                        }
                    }
                },
            )
        }

    /**
     * Assigned in initializeUI, which init calls before updateComponent reads them.
     */
    private lateinit var diffPanel: RoundedPanel
    private lateinit var headerPanel: JPanel
    private lateinit var contentPanel: JPanel

    /**
     * The label properties above are initialized before this block runs, so initializeUI can add
     * them, and it must run before updateComponent because the show methods touch contentPanel.
     */
    init {
        layout = BorderLayout()
        initializeUI()
        updateComponent()
    }

    private fun initializeUI() {
        if (!isInitialized) {
            diffPanel = createDiffPanel()
            headerPanel = createHeaderPanel()
            contentPanel = createContentPanel()

            diffPanel.add(headerPanel, BorderLayout.NORTH)
            diffPanel.add(contentPanel, BorderLayout.CENTER)
            diffPanel.headerHeight = 16 + headerPanel.preferredSize.height

            // Turns off any drop target on the card so it does not accept drag-and-drop.
            val dropTarget: DropTarget? = diffPanel.dropTarget
            dropTarget?.isActive = false

            add(diffPanel, BorderLayout.CENTER)
            isInitialized = true
        }
    }

    override fun updateComponent() {
        when (toolCall.status) {
            ToolCallStatus.PREPARING -> showExecutingState()

            // RUNNING and AWAITING_APPROVAL render like finished calls; only statusIcon tells them
            // apart from SUCCESS and REJECTED.
            ToolCallStatus.SUCCESS,
            ToolCallStatus.RUNNING,

            ToolCallStatus.REJECTED,
            ToolCallStatus.AWAITING_APPROVAL,
            ->
                showCompletedState()

            ToolCallStatus.FAILED -> {
                // Drops the whole card and puts a warning panel in its place, preferring
                // errorDisplayMessage over the bundle text; revalidate and repaint are needed
                // because the component tree changed.
                removeAll()
                add(
                    ToolPanel.simple(
                        toolCall.errorDisplayMessage
                            ?: TellaVanBundle.message("giga.code.agent.diff.failed"),
                        TellaVanIcons.warning,
                        toolCall.errorMessage,
                    ),
                    BorderLayout.CENTER,
                )
                revalidate()
                repaint()
            }
        }
    }

    private fun createDiffPanel() =
        RoundedPanel(
            headerBackground = UIUtils.toolHeaderBackground,
            backgroundColor = UIUtils.editorBackground,
            borderColor = UIUtils.toolBorderColor,
            radius = 16,
        ).apply {
            layout = BorderLayout()
            border = JBUI.Borders.empty(8, 1)
        }

    private fun createHeaderPanel() =
        JPanel(BorderLayout()).apply {
            isOpaque = false
            border = JBUI.Borders.empty(1, 4, 0, 4)

            val leftPanel =
                JPanel(FlowLayout(FlowLayout.LEFT, 4, 0)).apply {
                    isOpaque = false
                    add(iconLabel)
                    add(fileNameLabel)
                    add(statsLabels.added)
                    add(statsLabels.removed)
                    add(statusIcon)
                }

            add(leftPanel, BorderLayout.WEST)
            add(expandButton, BorderLayout.EAST)
        }

    private fun createContentPanel() =
        JPanel(BorderLayout()).apply {
            isOpaque = false
            border =
                JBUI.Borders.compound(
                    JBUI.Borders.emptyTop(6),
                    JBUI.Borders.customLine(UIUtils.toolBorderColor, 1, 0, 0, 0),
                )
            // Hidden until toggleExpanded shows it.
            isVisible = false
        }

    private fun showExecutingState() {
        iconLabel.icon = animatedIcon
        expandButton.isVisible = false
        statsLabels.added.isVisible = false
        statsLabels.removed.isVisible = false

        // Collapses the content if the call goes back to PREPARING.
        if (isExpanded) {
            isExpanded = false
            contentPanel.isVisible = false
        }
    }

    private fun showCompletedState() {
        // Icon chosen from the file-type registry by file name; if that type has no icon, the
        // label is left without one.
        iconLabel.icon =
            FileTypeManager.getInstance().getFileTypeByFileName(fileName).icon?.let {
                UIUtils.scaleIconSmall(it)
            }
        expandButton.isVisible = true

        when (toolCall.status) {
            ToolCallStatus.SUCCESS -> {
                statusIcon.icon = UIUtils.scaleIconMini(TellaVanIcons.accepted)
                statusIcon.isVisible = true
            }
            ToolCallStatus.REJECTED -> {
                statusIcon.icon = UIUtils.scaleIconMini(TellaVanIcons.rejected)
                statusIcon.isVisible = true
            }
            else -> statusIcon.isVisible = false
        }

        // Counts are recomputed on every completed-state update, not only when the viewer is first
        // built.
        updateStats()

        // An empty contentPanel means the viewer was never built, so it is created once; later
        // updates only refresh the header.
        if (contentPanel.componentCount == 0 &&
            toolCall.status in
            listOf(
                ToolCallStatus.SUCCESS,
                ToolCallStatus.REJECTED,
                ToolCallStatus.RUNNING,
                ToolCallStatus.AWAITING_APPROVAL,
            )
        ) {
            initializeDiffViewer()
            contentPanel.revalidate()
            contentPanel.repaint()
        }
    }

    private fun initializeDiffViewer() {
        val isNewFile = toolCall.initialContent == null
        val finalContent = toolCall.finalContent

        val (trimmedOriginal, trimmedNew) =
            if (isNewFile) {
                // For a new file nothing is trimmed, and the old side is passed as null.
                null to finalContent
            } else {
                trimUnchangedLines(toolCall.initialContent, finalContent)
            }

        val config =
            DiffUtils.DiffViewerConfig(
                filePath = toolCall.filePath,
                newContent = trimmedNew,
                project = project,
                isNewFile = isNewFile,
                parentDisposable = this,
                oldContent = trimmedOriginal,
            )

        val result = DiffUtils.createDiffViewer(config)
        diffViewer = result.viewer

        // Turns off drops on the viewer's editor surface as well.
        val dropTarget = diffViewer!!.editor.contentComponent.dropTarget
        dropTarget?.isActive = false

        val wrapperPanel =
            JPanel(BorderLayout()).apply {
                background = UIUtils.editorBackground
                border = JBUI.Borders.empty(6, 14, 14, 14)
                add(result.component, BorderLayout.CENTER)
            }

        contentPanel.add(wrapperPanel, BorderLayout.CENTER)
    }

    /**
     * Flips visibility and the arrow icon, and logs an event only when the panel opens.
     */
    private fun toggleExpanded() {
        isExpanded = !isExpanded
        expandButton.icon =
            if (isExpanded) {
                AllIcons.General.ArrowUp
            } else {
                AllIcons.General.ArrowDown
            }
        contentPanel.isVisible = isExpanded

        if (isExpanded) {
            send("chat_window.agent.toolpanel.diff.expanded")
        }
    }

    /**
     * Unlike the inline viewer, the diff window gets the full, untrimmed initial and final
     * contents.
     */
    private fun openDiff() {
        if (toolCall.status in
            listOf(
                ToolCallStatus.SUCCESS,
                ToolCallStatus.REJECTED,
                ToolCallStatus.AWAITING_APPROVAL,
                ToolCallStatus.RUNNING,
            )
        ) {
            val finalContent = toolCall.finalContent
            val isNewFile = toolCall.initialContent == null

            val request =
                DiffUtils.createDiffRequest(
                    project = project,
                    config =
                        DiffUtils.DiffRequestConfig(
                            filePath = toolCall.filePath,
                            newContent = finalContent,
                            oldContent = toolCall.initialContent,
                            isNewFile = isNewFile,
                        ),
                )
            DiffManager.getInstance().showDiff(project, request)
            send("chat_window.agent.toolpanel.diff.opened")
        }
    }

    /**
     * For a new file every line counts as added: "a\nb" gives " (new) +2", and the removed label
     * is hidden.
     */
    private fun updateStats() {
        val finalContent = toolCall.finalContent
        if (toolCall.initialContent == null) {
            val addedLines = finalContent.lines().size
            statsLabels.added.apply {
                text = " (new) +$addedLines"
                isVisible = true
            }
            statsLabels.removed.isVisible = false
        } else {
            calculateDiffStats(toolCall.initialContent!!, finalContent)
        }
    }

    /**
     * compareLines returns changed line ranges; side 2 lengths sum into added and side 1 lengths
     * into removed, so one changed line yields +1 -1. DumbProgressIndicator runs the comparison
     * synchronously on the calling thread.
     */
    private fun calculateDiffStats(
        oldContent: String,
        newContent: String,
    ) {
        try {
            val fragments =
                ComparisonManager.getInstance().compareLines(
                    oldContent,
                    newContent,
                    ComparisonPolicy.DEFAULT,
                    DumbProgressIndicator.INSTANCE,
                )
            val stats =
                fragments.fold(DiffStats(0, 0)) { acc, fragment ->
                    DiffStats(
                        added = acc.added + (fragment.endLine2 - fragment.startLine2),
                        removed = acc.removed + (fragment.endLine1 - fragment.startLine1),
                    )
                }
            // contentDiffers lets the labels show "(modified)" when the fragments add up to zero
            // lines yet the strings are not equal.
            updateStatsLabels(stats, !oldContent.contentEquals(newContent))
        } catch (e: Exception) {
            // A too-large diff or any other failure just hides the counts, while
            // ProcessCanceledException is rethrown because the IntelliJ platform requires
            // cancellation to propagate.
            when (e) {
                is DiffTooBigException -> hideStatsLabels()
                is ProcessCanceledException -> throw e
                else -> hideStatsLabels()
            }
        }
    }

    private fun updateStatsLabels(
        stats: DiffStats,
        contentDiffers: Boolean,
    ) {
        // Each label is shown only for a nonzero count, and its text is set only then.
        statsLabels.added.apply {
            isVisible = stats.added > 0
            if (isVisible) text = " +${stats.added}"
        }
        statsLabels.removed.apply {
            isVisible = stats.removed > 0
            if (isVisible) text = " -${stats.removed}"
        }
        // Falls back to the added label, which keeps the success color, to mark a change with no
        // counted lines.
        if (stats.added == 0 && stats.removed == 0 && contentDiffers) {
            statsLabels.added.apply {
                text = " (modified)"
                isVisible = true
            }
        }
    }

    private fun hideStatsLabels() {
        statsLabels.added.isVisible = false
        statsLabels.removed.isVisible = false
    }

    /**
     * Immutable accumulator used by the fold in calculateDiffStats.
     */
    private data class DiffStats(
        val added: Int,
        val removed: Int,
    )

    /**
     * Holds the two count labels in small font, added in the success color and removed in the
     * error color, both hidden until stats are computed.
     */
    private data class StatsLabels(
        val added: JBLabel =
            JBLabel().apply {
                font = TellaVanStyle.fonts.small
                foreground = UIUtils.successColor
                isVisible = false
            },
        val removed: JBLabel =
            JBLabel().apply {
                font = TellaVanStyle.fonts.small
                foreground = UIUtils.errorColor
                isVisible = false
            },
    )

    /**
     * Does nothing itself; it holds no resources of its own to release here.
     */
    override fun dispose() {
    }
}
