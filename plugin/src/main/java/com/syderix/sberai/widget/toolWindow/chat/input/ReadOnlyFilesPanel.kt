/*
 * Shows a wrapping, left-aligned row of rounded chips, one for each context file, with the file's
 * content on the left and a close icon on the right. The constructor passes its list to setFiles,
 * which rebuilds every chip from scratch, and addFile builds one chip and appends it. The
 * FlowLayout gaps are zero, so the space between chips comes only from the 2 px empty border
 * around each chip.
 */
package com.syderix.sberai.widget.toolWindow.chat.input

import com.intellij.openapi.project.Project
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.WrapLayout
import com.intellij.util.ui.components.BorderLayoutPanel
import com.intellij.ui.components.panels.Wrapper
import com.syderix.sberai.agent.ContextFileState
import com.syderix.sberai.util.UiUtils
import com.syderix.sberai.widget.TellaVanIcons
import com.syderix.sberai.widget.common.RoundedPanel
import com.syderix.sberai.widget.toolWindow.agent.UIUtils
import java.awt.FlowLayout
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SwingUtilities

class ReadOnlyFilesPanel(
    private val project: Project?,
    files: List<ContextFileState>
) : JPanel(WrapLayout(FlowLayout.LEFT, 0, 0)) {

    init {
        isOpaque = false
        border = JBUI.Borders.emptyBottom(10)
        setFiles(files)
    }

    /**
     * Can be called again with a new list; when a project is present, an empty list leaves the
     * panel with no chips.
     */
    fun setFiles(files: List<ContextFileState>) {
        // Without a project the panel is neither cleared nor refilled, so existing chips stay.
        val project = project ?: return
        removeAll()

        // Entries whose conversion returns null are dropped silently.
        files.mapNotNull { it.toContextFile(project) }.forEach { addFile(it) }

        // Layout and repaint are deferred to a later event-queue pass, after all chips are added.
        SwingUtilities.invokeLater {
            revalidate()
            repaint()
        }
    }

    private fun addFile(contextFile: ContextFile) {
        val closeIcon = BorderLayoutPanel().apply {
            isOpaque = false
            border = JBUI.Borders.empty(3, 4, 3, 2)
            addToCenter(JLabel(TellaVanIcons.close).apply { preferredSize = JBUI.size(12, 12) })
        }

        val fileNamePanel = BorderLayoutPanel().apply {
            isOpaque = false
            buildContextFilePanel(contextFile)
            // emptyLeft(0) adds no gap here, so the only space between the file content and the
            // close icon is the icon's own 4 px left padding.
            addToRight(Wrapper(closeIcon).apply { border = JBUI.Borders.emptyLeft(0) })
        }

        val roundedPanel = RoundedPanel(
            fileNamePanel,
            borderInsets = JBUI.insets(3, 8, 3, 2),
            borderColor = UiUtils.BUTTON_BORDER_COLOR,
            radius = 16,
            borderThickness = 1,
            backgroundColor = UIUtils.buttonBackground
        )

        add(Wrapper(roundedPanel).apply { border = JBUI.Borders.empty(2) })
    }
}
