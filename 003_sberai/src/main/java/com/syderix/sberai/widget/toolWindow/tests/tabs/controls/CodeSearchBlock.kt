/*
 * Search field that queries the project for testable production code as the user types and lists
 * the matches in a popup. Each text change cancels the query still running, then either clears the
 * results or starts a new TestGenerationSupport query. That query's result is pushed back to the
 * field on the UI thread. Choosing a popup entry passes that element to onChosen.
 */
package com.syderix.sberai.widget.toolWindow.tests.tabs.controls

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.VerticalFlowLayout
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.ui.components.JBPanel
import com.syderix.sberai.service.generation.tests.Query
import com.syderix.sberai.service.generation.tests.TestGenerationSupport
import com.syderix.sberai.testgen.api.TestableElement
import com.syderix.sberai.util.openapi.PopupUtils
import com.syderix.sberai.widget.common.SearchField
import javax.swing.ListCellRenderer
import kotlinx.coroutines.Job

class CodeSearchBlock(
    val project: Project,
    private val onChosen: (TestableElement) -> Unit
) : JBPanel<CodeSearchBlock>(VerticalFlowLayout(0, 4, 4, true, true)) {
    /**
     * The query started by the latest keystroke, kept so the next change can cancel it.
     */
    private var job: Job? = null
    private val searchField = SearchField(::onSearchFieldChanged, ::createPopup)

    init {
        searchField.textEditor.emptyText.text = "Search class, method or function to test"
        add(searchField)
    }

    /**
     * Each row is drawn by the element's own uiSupport renderer, so different element kinds can
     * look different.
     */
    private fun createPopup(elements: List<TestableElement>): JBPopup =
        ListCellRenderer<TestableElement> { list, value, index, isSelected, cellHasFocus ->
            value.uiSupport.listCellRenderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus)
        }.let { PopupUtils.createListPopup(elements, 15, onChosen, it) }

    private fun onSearchFieldChanged(it: String) {
        job?.cancel()
        if (it.isEmpty()) {
            job = null
            searchField.updateSearchResults(emptyList())
        } else {
            job = service<TestGenerationSupport>()
                .queryProject(Query.production(project, it)) { result ->  ApplicationManager.getApplication().invokeLater {
                    searchField.updateSearchResults(result)
                }}
        }
    }
}
