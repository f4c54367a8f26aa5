/*
 * Lets the user find production code elements by typing. Each change to the query starts an
 * asynchronous project query through the TestGenerationSupport service, and the results go back
 * into the search field, which shows them in a popup list. Choosing an entry hands the element to
 * the onChosen callback. Only one query job is tracked, and each new query cancels the one before
 * it.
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
import com.syderix.sberai.widget.TellaVanBundle
import com.syderix.sberai.widget.common.SearchField
import kotlinx.coroutines.Job
import javax.swing.ListCellRenderer

class CodeSearchBlock (
    val project: Project,
    private val onChosen: (TestableElement) -> Unit,
): JBPanel<CodeSearchBlock>(VerticalFlowLayout(0, 4, 4, true, true)) {
    private val searchField : SearchField<TestableElement> = SearchField(
        popupFactory = { elements -> createPopup(elements) },
        onSearchQueryChanged = { query -> onSearchFieldChanged(query) }
    ).also {
        it.textEditor.emptyText.text = TellaVanBundle.message("giga.code.code.search.block.search.field.empty.text")
    }

    init {
        add(searchField)
    }

    private var job: Job? = null

    private fun createPopup(elements: List<TestableElement>): JBPopup {
        // Each row is drawn by the element's own renderer, so different kinds of element can look
        // different in one list.
        val renderer = ListCellRenderer<TestableElement> { list, e, i, sel, focused ->
            e.uiSupport.listCellRenderer.getListCellRendererComponent(list, e, i, sel, focused)
        }
        return PopupUtils.createListPopup(elements, 15, onChosen, renderer)
    }

    private fun onSearchFieldChanged(query: String) {
        job?.cancel()
        // An empty query skips the service and just clears the results.
        if (query.isEmpty()) {
            job = null
            searchField.updateSearchResults(listOf())
        } else {
            val service = service<TestGenerationSupport>()
            job = service.queryProject(Query.production(project, query)) {
                // Results are posted to the Swing event thread with invokeLater, so the field is
                // updated there whatever thread runs the callback.
                ApplicationManager.getApplication().invokeLater {
                    searchField.updateSearchResults(it)
                }
            }
        }
    }
}
