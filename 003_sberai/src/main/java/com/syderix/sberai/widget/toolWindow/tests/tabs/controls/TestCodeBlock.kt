/*
 * Displays one test generation attempt: its file in a code viewer under a coverage or failure
 * badge, with buttons to open it in the editor, save it or copy it. Assigning current drives the
 * whole panel, toggling visibility, reloading the viewer and rewriting the badge. Both save
 * buttons log a save event before acting, and the panel disposes the code viewer it owns.
 */
package com.syderix.sberai.widget.toolWindow.tests.tabs.controls

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.util.Computable
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager
import com.intellij.refactoring.copy.CopyHandler
import com.intellij.ui.JBColor
import com.intellij.ui.components.JBPanel
import com.intellij.util.ui.JBUI
import com.syderix.sberai.service.logging.LoggingService
import com.syderix.sberai.testgen.api.Attempt
import com.syderix.sberai.testgen.api.TestGenerationStatus
import com.syderix.sberai.testgen.api.session.AbstractSession
import com.syderix.sberai.testgen.events.TestgenSessionClickEvent
import com.syderix.sberai.testgen.events.TestgenSessionSaveEvent
import com.syderix.sberai.util.openapi.VfsUtils
import com.syderix.sberai.widget.TellaVanIcons
import com.syderix.sberai.widget.common.button.OpenInEditorButton
import com.syderix.sberai.widget.common.button.RoundedButton
import com.syderix.sberai.widget.toolWindow.Dimensions
import java.awt.BorderLayout
import java.awt.Color
import java.awt.FlowLayout
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import javax.swing.Box
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SwingConstants

class TestCodeBlock(
    val session: AbstractSession,
    val onClick: (TestgenSessionClickEvent.EventType) -> Unit
) : JBPanel<TestCodeBlock>(BorderLayout(0, 8)), Disposable {
    private val absCoverageLabel = JLabel("0%", TellaVanIcons.coverage, SwingConstants.LEFT)
    /**
     * Badge drawn over the code viewer, painting its own rounded, translucent background.
     */
    private val overlayPanel = object : JPanel(FlowLayout(FlowLayout.RIGHT)) {
        init {
            add(absCoverageLabel)
            // Semi-transparent variant of the current background color
            background = JBColor(
                Color(JBColor.background().rgb and 0xFFFFFF or 0xA8000000.toInt(), true),
                Color(JBColor.background().darker().rgb and 0xFFFFFF or 0xA8000000.toInt(), true),
            )
            // The colors above keep the theme's RGB and set alpha to 0xA8 (168 of 255), and being
            // non-opaque stops Swing filling the square bounds, so the rounded fill is the only
            // background.
            isOpaque = false
        }

        override fun paintComponent(g: Graphics?) {
            // Works on a copy of the graphics context so the hint and color do not leak into later
            // painting; a null or non-2D context paints nothing.
            val g2d = g?.create() as? Graphics2D ?: return
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            g2d.color = background
            g2d.fillRoundRect(0, 0, width, height, JBUI.scale(14), JBUI.scale(14))
            g2d.dispose()
        }
    }
    private val codePanel = CodeViewerPanel(session.project, overlayPanel)
    private val saveAsButton = RoundedButton(null, "Save As...").apply {
        toolTipText = "Save Test As..."
        addActionListener {
            // Stops quietly if there is no attempt, no PSI file, or no PSI directory for the temp
            // folder, which is created on demand.
            val sourceFile = getCurrentFile() ?: return@addActionListener
            val psiManager = PsiManager.getInstance(session.project)
            val psiFile = psiManager.findFile(sourceFile) ?: return@addActionListener
            val tempSubdirVfs = VfsUtils.getOrCreate(session.testNames.tempFileDir)
            val targetDir = psiManager.findDirectory(tempSubdirVfs) ?: return@addActionListener
            // Logged before the copy starts, so the event is recorded whatever the copy then does.
            onSave(TestgenSessionSaveEvent.EventType.SAVE_AS, psiFile.textLength, psiFile.lineCount)
            CopyHandler.doCopy(arrayOf(psiFile.containingFile), targetDir)
        }
    }
    private val saveButton = RoundedButton(null, "Save").apply {
        toolTipText = "Save Test to File"
        addActionListener {
            val attempt = current ?: return@addActionListener
            val file = attempt.output.file
            // The document is read inside a read action; if none exists this throws with the file
            // path, so nothing is logged or written.
            val document: Document = ApplicationManager.getApplication().runReadAction(Computable {
                val fileDoc = FileDocumentManager.getInstance().getDocument(file)
                fileDoc
            }) ?: error("Document not found: ${file.path}")
            onSave(TestgenSessionSaveEvent.EventType.SAVE, document.textLength, document.lineCount)
            session.writeToDisk(attempt)
        }
    }
    private val bottomPanel = JPanel(BorderLayout()).apply {
        // Reports the click, then returns the file to open, which is null while no attempt is
        // shown.
        add(OpenInEditorButton(session.project, "Open In Editor", null) {
            onClick(TestgenSessionClickEvent.EventType.OPEN_IN_EDITOR)
            current?.output?.file
        }, BorderLayout.WEST)

        add(JPanel(FlowLayout(FlowLayout.RIGHT, 0, 0)).apply {
            border = JBUI.Borders.empty()
            add(saveAsButton)
            add(Box.createHorizontalStrut(8))
            add(saveButton)
        }, BorderLayout.EAST)
    }

    init {
        isVisible = false
        border = JBUI.Borders.empty(4, 4, 4, 4)
        foreground = Dimensions.ASSISTANT_BACKGROUND_COLOR
        add(codePanel, BorderLayout.CENTER)
        add(bottomPanel, BorderLayout.SOUTH)
    }

    /**
     * Every assignment, even of the same attempt, refreshes the viewer and badge.
     */
    var current: Attempt? = null
        set(value) {
            field = value
            onCurrentChange()
        }

    private fun getCurrentFile(): VirtualFile? {
        return current?.output?.file
    }

    private fun onCurrentChange() {
        isVisible = current != null
        codePanel.view(getCurrentFile())
        // Counts as an error unless a status exists and compares greater than RUN_FAILED, so a
        // null attempt, output or status shows the failure badge with the output's error as
        // tooltip.
        val hasError = current?.output?.status
            ?.takeIf { it > TestGenerationStatus.RUN_FAILED } == null
        if (hasError) {
            absCoverageLabel.icon = TellaVanIcons.fail
            absCoverageLabel.text = "Run failed"
            absCoverageLabel.toolTipText = current?.output?.error
        } else {
            // Line coverage is a fraction scaled to percent with one decimal in the default
            // locale, so 0.8234 shows as 82.3%.
            val linesVal = (current?.output?.coverage?.lineCoverage ?: 0.0) * 100
            val branchesVal = (current?.output?.coverage?.branchCoverage ?: 0.0) * 100
            absCoverageLabel.icon = TellaVanIcons.coverage
            absCoverageLabel.text = "%.1f%%".format(linesVal)
            absCoverageLabel.toolTipText = "Coverage"
        }
        invalidate()
    }

    private fun onSave(type: TestgenSessionSaveEvent.EventType, charCount: Int, lineCount: Int) {
        // Empty text is reported as zero lines whatever the line counter returns, since the PSI
        // lineCount gives 1 for empty text.
        service<LoggingService>().log(
            TestgenSessionSaveEvent.from(
                session.id, type,
                charCount,
                if (charCount == 0) 0 else lineCount
            )
        )
    }

    override fun dispose() {
        Disposer.dispose(codePanel)
    }
}
