/*
 * Lets the user pick test example files. Typing in the search field runs a file-name query, the
 * matches appear in a popup list, and a chosen file becomes a removable tag in a wrapping panel.
 * Each tag carries its VirtualFile as a client property. Both duplicate checks and collectExamples
 * read that property back. Only the latest query is kept, because each keystroke asks the previous
 * job to stop before starting a new one. collectExamples returns the text of every tagged file.
 */
package com.syderix.sberai.widget.toolWindow.tests.tabs.controls

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.VerticalFlowLayout
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.util.Iconable
import com.intellij.openapi.vcs.changes.ui.VirtualFileListCellRenderer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.components.panels.VerticalLayout
import com.intellij.util.IconUtil
import com.intellij.util.ui.WrapLayout
import com.syderix.sberai.service.generation.tests.Query
import com.syderix.sberai.service.generation.tests.TestGenerationSupport
import com.syderix.sberai.testgen.events.TestgenSessionClickEvent
import com.syderix.sberai.util.extention.text
import com.syderix.sberai.util.openapi.PopupUtils
import com.syderix.sberai.widget.common.SearchField
import com.syderix.sberai.widget.common.TagLabel
import com.syderix.sberai.widget.common.button.RoundedButton
import java.awt.BorderLayout
import java.awt.FlowLayout
import javax.swing.JComponent
import javax.swing.JPanel
import kotlinx.coroutines.Job

class ExamplesBlock(
    val project: Project,
    onClick: (TestgenSessionClickEvent.EventType) -> Unit,
) : JPanel(VerticalLayout(4)) {
    private val searchField =
        SearchField(::onSearchFieldChanged, ::createPopup).apply {
            textEditor.emptyText.text = "Search test example files"
        }

    private val clearButton =
        RoundedButton(
            text = "Clear Examples",
        ).apply {
            // This drops all tags but keeps the search text, unlike clear. It then reports a
            // CLEAR_EXAMPLES click.
            addActionListener {
                removeFiles()
                onClick(TestgenSessionClickEvent.EventType.CLEAR_EXAMPLES)
            }
        }

    /**
     * This holds the job of the most recent file-name query, so the next keystroke can cancel it.
     */
    private var job: Job? = null

    private val filePanel: JPanel = JPanel(WrapLayout(FlowLayout.LEFT, 4, 4))

    private val renderer = VirtualFileListCellRenderer(project)

    init {
        JPanel(VerticalFlowLayout(0, 4, 4, true, true)).also { panel ->
            JPanel(BorderLayout()).also { top ->
                top.add(searchField, BorderLayout.CENTER)
                top.add(clearButton, BorderLayout.EAST)
                panel.add(top)
            }
            panel.add(filePanel)
            add(panel, VerticalLayout.TOP)
        }
    }

    /**
     * The popup is sized to the results plus two rows, capped at 15 results. For example, 40
     * matches give 17 rows and 3 matches give 5 rows.
     */
    private fun createPopup(elements: List<VirtualFile>): JBPopup =
        PopupUtils.createListPopup(elements, 2 + minOf(15, elements.size), ::onChosen) { j, v, i, s, c ->
            renderer.getListCellRendererComponent(j, v, i, s, c)
        }

    private fun onChosen(file: VirtualFile) {
        // Files are matched by path, so choosing the same file again adds no second tag.
        if (findFile(file) == null) {
            filePanel.add(
                TagLabel(file.name, IconUtil.getIcon(file, Iconable.ICON_FLAG_READ_STATUS, project)) {
                    // The close callback looks the tag up again by path instead of holding a
                    // reference to it.
                    filePanel.remove(findFile(file))
                    filePanel.revalidate()
                    filePanel.repaint()
                }.apply { putFile(file) },
            )
            revalidate()
        }
    }

    private fun findFile(file: VirtualFile): JComponent? =
        filePanel
            .components
            .firstOrNull { getFile(it as? JComponent)?.path == file.path } as? JComponent

    private fun onSearchFieldChanged(query: String) {
        // The previous query is cancelled before a new one is stored, so results from a stale
        // query are not kept in job.
        job?.cancel()
        job =
            service<TestGenerationSupport>()
                .queryFileNames(Query.tests(project, query)) { result ->
                    ApplicationManager.getApplication().invokeLater {
                        searchField.updateSearchResults(result)
                    }
                }
    }

    fun collectExamples(): List<String> =
        ReadAction.compute<List<String>, RuntimeException> {
            // Components without a stored file are skipped. The result follows the tag order,
            // which is the order in which files were chosen.
            filePanel.components.mapNotNull { getFile(it as? JComponent)?.text }
        }

    /**
     * Unlike the Clear Examples button, this also empties the search field.
     */
    fun clear() {
        searchField.setText("")
        filePanel.removeAll()
        revalidate()
    }

    private fun removeFiles() {
        filePanel.removeAll()
        revalidate()
    }

    companion object {
        // Client property key under which a tag keeps its file.
        private const val FILE: String = "tellavan.virtualFile"

        /**
         * This returns null for a null component or when the property holds anything other than a
         * VirtualFile.
         */
        fun getFile(c: JComponent?): VirtualFile? = c?.getClientProperty(FILE) as? VirtualFile

        fun JComponent.putFile(file: VirtualFile) {
            putClientProperty(FILE, file)
        }
    }
}
