/*
 * A panel for picking project files as examples. Typing in the search field cancels the previous
 * file-name query job and starts a new one, whose results are handed back on the UI thread to the
 * search field. Choosing an entry in the results popup adds the file as a removable tag in a
 * wrapping panel. Each tag stores its VirtualFile as a client property, and that property is used
 * both to skip duplicates and to read the files' texts in collectExamples. The clear button
 * removes only the tags, while clear also empties the search text.
 */
package com.syderix.sberai.widget.toolWindow.tests.tabs.controls

import com.intellij.ide.util.DefaultPsiElementCellRenderer
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.VerticalFlowLayout
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.util.Iconable
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.ui.components.panels.VerticalLayout
import com.intellij.util.IconUtil
import com.intellij.util.ui.WrapLayout
import com.syderix.sberai.service.generation.tests.Query
import com.syderix.sberai.service.generation.tests.TestGenerationSupport
import com.syderix.sberai.util.extention.getText
import com.syderix.sberai.util.openapi.PopupUtils
import com.syderix.sberai.widget.TellaVanBundle
import com.syderix.sberai.widget.action.telemetry.TelemetryData
import com.syderix.sberai.widget.common.SearchField
import com.syderix.sberai.widget.common.TagLabel
import com.syderix.sberai.widget.common.button.RoundedButton
import java.awt.BorderLayout
import java.awt.FlowLayout
import javax.swing.JComponent
import javax.swing.JPanel
import kotlinx.coroutines.Job

internal class ExamplesBlock(val project: Project) : JPanel(VerticalLayout(4)) {

    private val searchField = SearchField<VirtualFile>(
        ::onSearchFieldChanged,
        ::createPopup
    ).apply {
        textEditor.emptyText.text = TellaVanBundle.message("giga.code.examples.block.search.field.empty.text")
    }
    private val clearButton = RoundedButton(
        telemetrySupplier = { TelemetryData("testsuite_window.examples_clear") },
        text = TellaVanBundle.message("giga.code.examples.block.clear.button.text")
    ).apply {
        addActionListener { removeFiles() }
    }
    private val filePanel = JPanel(
        WrapLayout(FlowLayout.LEFT, 4, 4)
    )
    /**
     * Holds the most recent query job so the next keystroke can cancel it.
     */
    private var job: Job? = null

    private fun createPopup(elements: List<VirtualFile>): JBPopup {
        val psiManager = PsiManager.getInstance(project)
        // Files for which PsiManager finds no PsiFile are dropped, so the popup can hold fewer
        // entries than the results.
        val psiFiles = elements.mapNotNull(psiManager::findFile)
        val renderer = DefaultPsiElementCellRenderer()
        // The second argument is 2 plus the file count capped at 15, so 3 files give 5 and 40
        // files give 17.
        return PopupUtils.createListPopup(psiFiles, 2 + minOf(15, psiFiles.size), { onChosen(it as PsiFile) }, renderer)
    }

    private fun onChosen(psiFile: PsiFile) {
        val file = psiFile.virtualFile
        // Files are matched by path, so choosing a file that is already a tag does nothing.
        if (findFile(file) != null) return

        val icon = IconUtil.getIcon(file, Iconable.ICON_FLAG_READ_STATUS, project)
        val label = TagLabel(file.name, icon) {
            // The tag is looked up again by file when its remove action runs, rather than being
            // captured as the label itself.
            filePanel.remove(findFile(file))
            filePanel.revalidate()
            filePanel.repaint()
        }
        // Storing the file on the tag is what findFile and collectExamples later rely on.
        label.putFile(file)
        filePanel.add(label)
        revalidate()
    }

    private fun findFile(file: VirtualFile): JComponent? {
        return filePanel.components
            .filterIsInstance(JComponent::class.java)
            .find { getFile(it)?.path == file.path }
    }

    private fun onSearchFieldChanged(query: String) {
        // Cancels the previous query before starting one for the new text.
        job?.cancel()
        job = service<TestGenerationSupport>().queryFileNames(Query.tests(project, query)) {
            // The callback may run off the event dispatch thread, so the Swing update is posted
            // back onto it.
            ApplicationManager.getApplication().invokeLater { searchField.updateSearchResults(it) }
        }
    }

    fun collectExamples(): List<String> {
        // File text is read inside a read action, and tags with no stored file are skipped.
        return ReadAction.compute<List<String>, RuntimeException> {
            filePanel.components
                .filterIsInstance(JComponent::class.java)
                .mapNotNull { getFile(it)?.getText() }
        }
    }

    fun clear() {
        searchField.text = ""
        filePanel.removeAll()
        revalidate()
    }

    private fun removeFiles() {
        filePanel.removeAll()
        revalidate()
    }

    init {
        val mainPanel = JPanel(VerticalFlowLayout(0, 4, 4, true, true))

        val binding = JPanel(BorderLayout()).apply {
            add(searchField, BorderLayout.CENTER)
            add(clearButton, BorderLayout.EAST)
        }

        mainPanel.apply {
            add(binding)
        }
        mainPanel.add(filePanel)

        add(mainPanel, VerticalLayout.TOP)
    }

    companion object {
        /**
         * Client-property key under which each tag keeps its VirtualFile.
         */
        private const val FILE = "tellavan.virtualFile"

        private fun getFile(c: JComponent?): VirtualFile? {
            return c?.getClientProperty(FILE) as? VirtualFile
        }

        private fun JComponent.putFile(file: VirtualFile?) {
            putClientProperty(FILE, file)
        }
    }
}
