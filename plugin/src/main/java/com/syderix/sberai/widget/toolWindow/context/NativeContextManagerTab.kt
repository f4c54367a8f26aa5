/*
 * Builds a tool-window tab where the user sets how the native context manager indexes the project
 * and which extra folders it uses for completion. The constructor puts checkboxes and an
 * extra-folder list in the top part of a vertical splitter, loads their state from
 * ContextManagerSettingsService, and wires each control to write its setting back. Every change
 * goes through scheduleRestartContextManager, which collapses quick edits into one
 * restartContextManager call after 500 ms; that call stops and restarts indexing on the project's
 * NativeContextManager. Folder rows come from addDirectoryRow, both for saved folders and for
 * chooser picks, and each row can delete itself and its setting. TextRoundedButton draws a
 * rounded, shaded text-and-icon button.
 */
package com.syderix.sberai.widget.toolWindow.context

import com.intellij.ide.plugins.newui.VerticalLayout
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.components.service
import com.intellij.openapi.fileChooser.FileChooser
import com.intellij.openapi.fileChooser.FileChooserDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.SimpleToolWindowPanel
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.OnePixelSplitter
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBScrollPane
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import com.syderix.sberai.ctxmngr.NativeContextManager
import com.syderix.sberai.service.context.ContextManagerMode
import com.syderix.sberai.service.settings.AppSettingsState
import com.syderix.sberai.service.settings.ContextManagerSettingsService
import com.syderix.sberai.widget.TellaVanIcons
import com.syderix.sberai.widget.common.RoundedPanel
import com.syderix.sberai.widget.common.button.RoundedButton
import com.syderix.sberai.widget.toolWindow.WithActionGroups
import com.syderix.sberai.widget.toolWindow.chat.util.ChatUtils
import org.apache.commons.lang3.StringUtils
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Cursor
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Graphics
import java.awt.Insets
import java.awt.Shape
import java.awt.event.ItemEvent
import java.awt.geom.RoundRectangle2D
import java.nio.file.Files
import javax.swing.BorderFactory
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.ScrollPaneConstants
import javax.swing.Timer
import javax.swing.border.EmptyBorder

/**
 * Supplies no toolbar actions of its own; the whole UI is built once in the constructor and lives
 * as long as the tab.
 */
class NativeContextManagerTab(val project: Project) : SimpleToolWindowPanel(true, false), WithActionGroups {

    /**
     * This box is only placed on screen and given a listener when BM25 completion retrieval is
     * enabled, though its selection is still loaded from settings below.
     */
    private val isAutoIndexCheckBox = JBCheckBox("Auto index new files and folders")
    private val useGitignoreCheckBox = JBCheckBox("Use .gitignore")
    private val useCodebaseIndexCheckBox = JBCheckBox("Use Codebase Index")
    private val useOpenedTabContextCheckBox = JBCheckBox("Use opened tab context")
    private val messagesList = JPanel(VerticalLayout(JBUI.scale(10))).apply {
        border = BorderFactory.createEmptyBorder(8, 0, 0, 0)
    }

    /**
     * Holds one rounded row per extra folder; rows are added by addDirectoryRow and removed by
     * their own delete buttons.
     */
    private val directoriesPanel = JPanel(FlowLayout(JBUI.scale(10))).apply {
        border = BorderFactory.createEmptyBorder(8, 0, 0, 0)
    }

    /**
     * Lower part of the splitter; it scrolls vertically only and never horizontally.
     */
    private val scrollPane = JBScrollPane(
        messagesList,
        ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
        ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER
    ).apply {
        border = JBUI.Borders.empty()
        getVerticalScrollBar().autoscrolls = true
    }

    /**
     * The pending debounced restart, kept so that a newer change can cancel it before it fires.
     */
    private var restartTimer: Timer? = null

    init {

        // Vertical split with the settings panel above taking 95% of the height, leaving a thin
        // strip for the scroll pane.
        val splitter = OnePixelSplitter(true, 0.95f).apply {
            dividerWidth = 1
        }

        val topPanel = JPanel(BorderLayout()).apply {
            val header = JPanel(VerticalLayout(JBUI.scale(10))).apply {
                border = BorderFactory.createEmptyBorder(2, 0, 8, 0)

                add(JPanel(FlowLayout(JBUI.scale(10))), BorderLayout.WEST)
                add(JBLabel("Codebase Index"))

                if (AppSettingsState.isCompletionRagBM25Enabled) {
                    add(isAutoIndexCheckBox)
                    isAutoIndexCheckBox.toolTipText = "Automatically index new files and folders"
                    // Writes the new state straight into the settings object and then queues a
                    // restart so indexing picks it up.
                    isAutoIndexCheckBox.addItemListener {
                        service<ContextManagerSettingsService>().settings.isAutoIndex =
                            it.stateChange == ItemEvent.SELECTED
                        scheduleRestartContextManager()
                    }
                }

                add(useGitignoreCheckBox)
                useGitignoreCheckBox.toolTipText = "Exclude files and folders from indexing according to .gitignore rules"
                useGitignoreCheckBox.addItemListener {
                    service<ContextManagerSettingsService>().settings.useGitignore =
                        it.stateChange == ItemEvent.SELECTED
                    scheduleRestartContextManager()
                }

                add(JBLabel("Code Completion"))

                add(useCodebaseIndexCheckBox)
                useCodebaseIndexCheckBox.toolTipText = "Use project files to improve completions quality"
                useCodebaseIndexCheckBox.addItemListener {
                    service<ContextManagerSettingsService>().settings.useCodebaseIndex =
                        it.stateChange == ItemEvent.SELECTED
                    scheduleRestartContextManager()
                }

                add(useOpenedTabContextCheckBox)
                useOpenedTabContextCheckBox.toolTipText = "Use opened tabs content to improve completion quality"
                useOpenedTabContextCheckBox.addItemListener {
                    service<ContextManagerSettingsService>().settings.useOpenedTabContext =
                        it.stateChange == ItemEvent.SELECTED
                    scheduleRestartContextManager()
                }
                // An empty panel used as a spacer between the completion options and the
                // extra-folders section.
                add(JPanel())

                if (AppSettingsState.isCompletionRagBM25Enabled) {
                    val label = JBLabel("Extra folders").apply {
                        toolTipText = "Add extra folder to improve completions quality"
                    }
                    add(label)
                    add(
                        TextRoundedButton(
                            "Add",
                            TellaVanIcons.add,
                            color = ChatUtils.COMPONENT_BACKGROUND_COLOR
                        ).also { button ->
                            button.addActionListener {
                                // Using the standard argument order, only folders can be chosen
                                // and only one at a time; jars and jar contents are excluded.
                                val descriptor: FileChooserDescriptor = object : FileChooserDescriptor(
                                    false,
                                    true,
                                    false,
                                    false,
                                    false,
                                    false
                                ) {
                                    // Greys out plain files in the chooser so only directories can
                                    // be confirmed.
                                    override fun isFileSelectable(file: VirtualFile?): Boolean {
                                        return file != null && file.isDirectory
                                    }

                                    // Throwing here makes the chooser reject the selection and
                                    // show the message, so a folder without a canonical path or
                                    // one the process cannot read never reaches the settings.
                                    override fun validateSelectedFiles(files: Array<out VirtualFile>) {
                                        files.forEach {
                                            val isReadable = Files.isReadable(it.toNioPath())
                                            if (it.canonicalPath == null || !isReadable) {
                                                throw Exception(
                                                    "Project directory \"${it.toNioPath().toFile()}\" has access restrictions. " +
                                                            "Context manager won't work."
                                                )
                                            }
                                        }
                                    }
                                }
                                // Runs only after the user confirms; the first chosen folder is
                                // taken, and one without a canonical path is dropped silently.
                                FileChooser.chooseFiles(descriptor, project, null) { files ->
                                    val selectedFile = files.first()
                                    val directory = selectedFile.canonicalPath ?: return@chooseFiles
                                    val existingDirectories = ContextManagerSettingsService.getInstance().directories
                                    val maxDirs = ContextManagerSettingsService.getInstance().maxDirs()

                                    // A pick is ignored without feedback when the limit is reached
                                    // or the path is already saved; for example, with maxDirs 3
                                    // and three folders stored, a fourth is not added.
                                    if (existingDirectories.size < maxDirs && directory !in existingDirectories) {
                                        // The row is shown first and then persisted, and a restart
                                        // is queued so the new folder is indexed.
                                        addDirectoryRow(directory)
                                        ContextManagerSettingsService.getInstance().addDirectory(directory)
                                        scheduleRestartContextManager()
                                    }
                                }
                            }
                        })
                }
            }

            add(header, BorderLayout.NORTH)
            add(directoriesPanel, BorderLayout.CENTER)
        }

        splitter.firstComponent = topPanel
        splitter.secondComponent = scrollPane
        setContent(splitter)

        // Initialize the list with saved directories
        if (AppSettingsState.isCompletionRagBM25Enabled) {
            ContextManagerSettingsService.getInstance().directories.forEach { addDirectoryRow(it) }
        }

        ContextManagerSettingsService.getInstance().maxDirs()

        // Setting isSelected fires the listeners attached above whenever a box changes state, so
        // loading a saved true value also writes it back and queues a restart.
        service<ContextManagerSettingsService>().settings.apply {
            isAutoIndexCheckBox.isSelected = isAutoIndex
            useGitignoreCheckBox.isSelected = useGitignore
            useCodebaseIndexCheckBox.isSelected = useCodebaseIndex
            useOpenedTabContextCheckBox.isSelected = useOpenedTabContext
        }
    }

    /**
     * Debounces restarts: each call cancels the pending timer and starts a fresh 500 ms one, so
     * toggling three boxes within half a second ends in a single restart.
     */
    private fun scheduleRestartContextManager() {
        restartTimer?.stop()

        // A Swing Timer fires on the event dispatch thread, so the restart runs there.
        val timer = Timer(500) { restartContextManager() }
        timer.isRepeats = false
        timer.start()
        restartTimer = timer
    }

    fun restartContextManager() {
        // The NativeContextManager is a project-level service, so the restart affects only this
        // project.
        val contextManager = project.service<NativeContextManager>()

        // The mode is OFF from before the job is cancelled until indexing has been started again,
        // and it then returns to the mode it had before.
        val previousMode = AppSettingsState.getInstance().contextManagerMode
        AppSettingsState.getInstance().contextManagerMode = ContextManagerMode.OFF
        contextManager.stopIndexing()

        contextManager.startIndexing()
        AppSettingsState.getInstance().contextManagerMode = previousMode
    }

    override fun getActionGroups(): List<ActionGroup> {
        return emptyList()
    }

    /**
     * Adds a row showing the last path segment, with the full path as tooltip; for
     * "/home/u/proj/lib" the label reads "lib".
     */
    private fun addDirectoryRow(directory: String) {
        // Canonical paths use forward slashes, which is why splitting on "/" finds the last
        // segment.
        val shortDir = StringUtils.substringAfterLast(directory, "/")
        val inner = RoundedPanel(
            JLabel(shortDir),
            borderInsets = Insets(0, 8, 0, 0)
        )
        inner.add(
            RoundedButton(TellaVanIcons.delete!!).also {
                it.toolTipText = "Delete"
                // Removes the folder from settings and from the panel, then schedules a restart.
                it.addActionListener {
                    ContextManagerSettingsService
                        .getInstance()
                        .removeDirectory(directory)
                    // Removes the row that owns this button; revalidate re-lays out the remaining
                    // rows and repaint clears the gap left behind.
                    directoriesPanel.remove(inner)
                    directoriesPanel.revalidate()
                    repaint()
                    scheduleRestartContextManager()
                }
            },
            BorderLayout.EAST
        )
        inner.toolTipText = directory
        directoriesPanel.add(inner, BorderLayout.CENTER)
    }


    /**
     * A button sized to its label that paints its own rounded background instead of the
     * look-and-feel fill.
     */
    inner class TextRoundedButton(
        text: String,
        icon: Icon,
        private val radius: Int = 16,
        padding: Int = 8,
        val color: Color? = null,
    ) : JButton(text, icon) {

        /**
         * Cached rounded hit area for contains, rebuilt when its bounds no longer match the
         * component's bounds.
         */
        private var shape: Shape? = null

        init {
            isBorderPainted = true
            cursor = Cursor(Cursor.HAND_CURSOR)
            val size = Dimension(32, 32)
            setPreferredSize(size)
            setMaximumSize(size)
            setBorder(EmptyBorder(Insets(8, 8, 8, 8)))
            // Falls back to the shared chat component colour when no colour is given.
            background = color ?: ChatUtils.COMPONENT_BACKGROUND_COLOR
            font = UIUtil.getLabelFont()

            // Calculate size based on text
            val fm = getFontMetrics(font)
            val textWidth = fm.stringWidth(text)
            val textHeight = fm.height
            // Width adds four paddings and height two; with text 40 px wide, padding 8 and font
            // height 16, the button is 72 by 32, replacing the 32 by 32 size set above.
            val buttonWidth = textWidth + padding * 4
            val buttonHeight = textHeight + padding * 2

            preferredSize = Dimension(buttonWidth, buttonHeight)
            maximumSize = Dimension(buttonWidth, buttonHeight)

            // With the content area unfilled and the button non-opaque, paintComponent's rounded
            // fill is the only background and the corners stay transparent.
            isOpaque = false
            isContentAreaFilled = false

            // Add mouse listener for hover and pressed states
            addMouseListener(object : java.awt.event.MouseAdapter() {
                override fun mouseEntered(e: java.awt.event.MouseEvent) {
                    // Hover shows one brighter step of the base colour, a press two steps, and
                    // exit or release restore the base colour.
                    background = (color ?: ChatUtils.COMPONENT_BACKGROUND_COLOR).brighter()
                    repaint()
                }

                override fun mouseExited(e: java.awt.event.MouseEvent) {
                    background = color ?: ChatUtils.COMPONENT_BACKGROUND_COLOR
                    repaint()
                }

                override fun mousePressed(e: java.awt.event.MouseEvent) {
                    background = color?.brighter()?.brighter() ?: ChatUtils.COMPONENT_BACKGROUND_COLOR.brighter().brighter()
                    repaint()
                }

                override fun mouseReleased(e: java.awt.event.MouseEvent) {
                    background = color ?: ChatUtils.COMPONENT_BACKGROUND_COLOR
                    repaint()
                }
            })
        }

        /**
         * The rounded background is filled before super paints the icon and text, so they appear
         * on top of it.
         */
        override fun paintComponent(g: Graphics) {
            if (!isBackgroundSet) background = color

            g.color = background
            g.fillRoundRect(0, 0, width, height, radius, radius)
            super.paintComponent(g)
            g.color = foreground
        }

        /**
         * Limits hit testing to the rounded rectangle, so clicks and hover on the cut-off corners
         * do not reach the button.
         */
        override fun contains(x: Int, y: Int): Boolean {
            if (shape == null || shape?.bounds != bounds) {
                // The shape is one pixel smaller than the component in each direction, so its edge
                // lies inside the painted area.
                shape = RoundRectangle2D.Float(
                    0f, 0f, (width - 1).toFloat(),
                    (height - 1).toFloat(),
                    radius.toFloat(),
                    radius.toFloat()
                )
            }
            return shape?.contains(x.toDouble(), y.toDouble()) ?: false
        }
    }
}
