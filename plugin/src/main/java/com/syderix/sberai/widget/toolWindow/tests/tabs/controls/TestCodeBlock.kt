/*
 * Displays one generated test attempt from a session: its code in a viewer, a coverage-or-failure
 * badge laid over that viewer, and buttons to open the file in the editor, copy it into the
 * session's test directory, or write it to disk. Assigning `current` drives the whole view,
 * because its setter calls `onCurrentChange`, which shows or hides the panel, loads the file and
 * updates the badge. The button handlers read `current` when clicked, so they act on whichever
 * attempt is shown at that moment. Disposing the block releases the code viewer.
 */
package com.syderix.sberai.widget.toolWindow.tests.tabs.controls

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiManager
import com.intellij.refactoring.copy.CopyHandler
import com.intellij.ui.JBColor
import com.intellij.ui.components.JBPanel
import com.intellij.util.ui.JBUI
import com.syderix.sberai.testgen.api.Attempt
import com.syderix.sberai.testgen.api.TestGenerationStatus
import com.syderix.sberai.testgen.api.session.AbstractSession
import com.syderix.sberai.util.openapi.VfsUtils
import com.syderix.sberai.widget.TellaVanBundle
import com.syderix.sberai.widget.TellaVanIcons
import com.syderix.sberai.widget.action.telemetry.TelemetryData
import com.syderix.sberai.widget.common.button.OpenInEditorButton
import com.syderix.sberai.widget.common.button.RoundedButton
import java.awt.BorderLayout
import java.awt.FlowLayout
import javax.swing.Box
import javax.swing.JLabel
import javax.swing.JPanel

class TestCodeBlock(val session: AbstractSession) : JBPanel<TestCodeBlock>(BorderLayout(0, 8)), Disposable {
    /**
     * Setting this refreshes the UI straight away, and setting null hides the whole block.
     */
    var current: Attempt? = null
        set(value) {
            field = value
            onCurrentChange()
        }

    private val absCoverageLabel = JLabel("0%", TellaVanIcons.coverage, JLabel.LEFT)
    /**
     * Null when there is no attempt or the attempt has no output file; the viewer and all the
     * buttons treat null as nothing to act on.
     */
    private fun getCurrentFile(): VirtualFile? = current?.output?.file
    private val overlayPanel = object : JPanel(FlowLayout(FlowLayout.RIGHT)) {
        init {
            add(absCoverageLabel)
        }
    }
    /**
     * The overlay panel is handed to the viewer so that the coverage badge appears on top of the
     * code.
     */
    private val codePanel = CodeViewerPanel(session.project, overlayPanel)

    private val saveAsButton = RoundedButton(
        telemetrySupplier = { TelemetryData("testsuite_window.save_as") },
        text = TellaVanBundle.message("giga.code.test.code.block.save.as.button.text")
    ).apply {
        toolTipText = TellaVanBundle.message("giga.code.test.code.block.save.as.button.tooltip")
        addActionListener {
            // Each lookup in this handler returns silently when the file, its PSI file or the
            // target PSI directory cannot be resolved, so the button then does nothing.
            val file = getCurrentFile() ?: return@addActionListener
            val psiMgr = PsiManager.getInstance(session.project)
            val psiFile = psiMgr.findFile(file) ?: return@addActionListener
            // The temporary directory is obtained or created first, so that a PSI directory can be
            // found for it.
            val testDir = VfsUtils.getOrCreate(session.testNames.tempFileDir)
            val psiDir = psiMgr.findDirectory(testDir) ?: return@addActionListener
            // Starts the IDE copy flow for the test file with the test directory as its target.
            CopyHandler.doCopy(arrayOf<PsiElement>(psiFile.containingFile), psiDir)
        }
    }

    private val saveButton = RoundedButton(
        telemetrySupplier = { TelemetryData("testsuite_window.save") },
        text = TellaVanBundle.message("giga.code.test.code.block.save.button.text")
    ).apply {
        toolTipText = TellaVanBundle.message("giga.code.test.code.block.save.button.tooltip")
        addActionListener {
            // Does nothing when no attempt is shown.
            current?.let { session.writeToDisk(it) }
        }
    }

    private val bottomPanel = JPanel(BorderLayout()).also { panel ->
        panel.add(
            OpenInEditorButton(
                session.project,
                "testsuite_window.open_in_editor",
                TellaVanBundle.message("giga.code.test.code.block.open.in.editor.button")
            ) {
                // The lambda reads `current` each time it runs rather than capturing one file.
                current?.output?.file
            }, BorderLayout.WEST
        )

        panel.add(
            JPanel(FlowLayout(FlowLayout.RIGHT, 0, 0)).also {
                it.border = JBUI.Borders.empty()
                it.add(saveAsButton)
                it.add(Box.createHorizontalStrut(8))
                it.add(saveButton)
            }, BorderLayout.EAST
        )
    }

    private fun onCurrentChange() {
        isVisible = current != null
        val file = getCurrentFile()
        codePanel.view(file)

        // Only statuses ordered after RUN_FAILED carry coverage data
        val status = current?.output?.status?.takeIf { it > TestGenerationStatus.RUN_FAILED }
        // Null covers both the case of no attempt and statuses up to and including RUN_FAILED; the
        // tooltip then shows the attempt's error text.
        if (status == null) {
            absCoverageLabel.icon = TellaVanIcons.fail
            absCoverageLabel.text = TellaVanBundle.message("giga.code.test.code.block.run.failed.label")
            absCoverageLabel.toolTipText = current?.output?.error
        } else {
            // Coverage is a fraction, so 0.8532 becomes 85.32 and is shown as "85.3%"; missing
            // coverage shows as "0.0%".
            val l = 100 * (current?.output?.coverage?.lineCoverage ?: 0.0)
            val b = 100 * (current?.output?.coverage?.branchCoverage ?: 0.0)
            absCoverageLabel.icon = TellaVanIcons.coverage
            absCoverageLabel.text = String.format("%.1f%%", l)
            absCoverageLabel.toolTipText =
                TellaVanBundle.message("giga.code.test.code.block.coverage.tooltip")
        }
        // The badge text and icon change width, so the layout is marked stale.
        invalidate()
    }

    override fun dispose() {
        Disposer.dispose(codePanel)
    }

    init {
        // Hidden until the first attempt is assigned.
        isVisible = false
        border = JBUI.Borders.empty(4)
        foreground = JBColor.PanelBackground
        add(codePanel, BorderLayout.CENTER)
        add(bottomPanel, BorderLayout.SOUTH)
    }
}
