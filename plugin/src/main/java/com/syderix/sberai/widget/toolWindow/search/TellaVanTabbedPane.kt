/*
 * Keeps the tool window's tab set in step with the feature settings and passes the selected tab's
 * actions to the window title. Tabs are found by their title, so each title constant must stay
 * unique and match the title used when adding. updateTabs runs once at construction and can run
 * again after settings change. It adds each missing tab whose switch is on and removes each
 * present tab whose switch is off, so repeated calls don't duplicate tabs. A tab added later goes
 * to the end, so the order can differ from the construction order.
 */
package com.syderix.sberai.widget.toolWindow.search

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.ToolWindow
import com.intellij.psi.PsiElement
import com.intellij.ui.components.JBTabbedPane
import com.syderix.sberai.service.settings.AppSettingsState
import com.syderix.sberai.service.settings.model.Feature
import com.syderix.sberai.service.settings.provider.DevModeProvider
import com.syderix.sberai.widget.toolWindow.WithActionGroups
import com.syderix.sberai.widget.toolWindow.context.ContextManagerTab
import com.syderix.sberai.widget.toolWindow.context.NativeContextManagerTab
import com.syderix.sberai.widget.toolWindow.debug.DebugProvider
import com.syderix.sberai.widget.toolWindow.debug.DebugTab
import com.syderix.sberai.widget.toolWindow.tests.TestSuiteTab

class TellaVanTabbedPane(
    private val project: Project,
    private val window: ToolWindow
) : JBTabbedPane() {
    init {
        // Fires whenever the selection changes. Only tabs that implement WithActionGroups replace
        // the title actions; other tabs leave the previous actions in place.
        addChangeListener {
            selectedComponent?.let { component ->
                if (component is WithActionGroups) {
                    window.setTitleActions(component.getActionGroups())
                }
            }
        }
        updateTabs()
    }

    /**
     * Selects the test tab and starts a session for the element the lambda supplies. If the tab is
     * absent, indexOfTab gives -1, the selection is cleared, and the method returns without
     * starting anything.
     */
    fun activateTestTab(elementRef: () -> PsiElement) {
        selectedIndex = indexOfTab(TEST_TAB_TITLE)

        val testSuiteTab = selectedComponent as? TestSuiteTab ?: return

        testSuiteTab.startNewSession(elementRef)
    }

    fun updateTabs() {
        val testSuiteTabIndex = indexOfTab(TEST_TAB_TITLE)
        if (AppSettingsState.isTestsEnabled) {
            if (testSuiteTabIndex == -1) {
                // Registered with the tool window's disposable, so it is disposed along with the
                // window if it is never removed here.
                val testSuiteTab = TestSuiteTab(project)
                Disposer.register(window.disposable, testSuiteTab)
                addTab(TEST_TAB_TITLE, testSuiteTab)
            }
        } else {
            if (testSuiteTabIndex != -1) {
                // The component is fetched before removeTabAt so it can still be disposed after
                // the tab is gone.
                val disposable = getComponentAt(testSuiteTabIndex)
                removeTabAt(testSuiteTabIndex)
                (disposable as? Disposable)?.let { Disposer.dispose(it) }
            }
        }

        val searchTabIndex = indexOfTab(SEMANTIC_SEARCH_TAB_TITLE)
        if (AppSettingsState.isSemanticSearchEnabled) {
            if (searchTabIndex == -1) {
                addTab(SEMANTIC_SEARCH_TAB_TITLE, SemanticSearchTab(project))
            }
        } else {
            // Unlike the test tab, this tab and the ones below are removed without being disposed.
            if (searchTabIndex != -1) {
                removeTabAt(searchTabIndex)
            }
        }

        val debugTabIndex = indexOfTab(DEBUG_TAB_TITLE)
        // Shown only when the context manager setting is on and dev mode is active. flush runs
        // only right after the tab is first added.
        if (AppSettingsState.isContextManagerEnabled && DevModeProvider.isDevMode()) {
            if (debugTabIndex == -1) {
                addTab(DEBUG_TAB_TITLE, DebugTab(project))
                DebugProvider.flush()
            }
        } else {
            if (debugTabIndex != -1) {
                removeTabAt(debugTabIndex)
            }
        }

        val nativeContextManagerTabIndex = indexOfTab(NATIVE_CONTEXT_MANAGER_TAB_TITLE)
        // Controlled by the feature flag rather than by AppSettingsState.
        if (Feature.CONTEXT_MANAGER.isEnabled()) {
            if (nativeContextManagerTabIndex == -1) {
                addTab(NATIVE_CONTEXT_MANAGER_TAB_TITLE, NativeContextManagerTab(project))
            }
        } else {
            if (nativeContextManagerTabIndex != -1) {
                removeTabAt(nativeContextManagerTabIndex)
            }
        }
    }

    private fun updateContextManagerTab() {
        val contextManagerTabIndex = indexOfTab(CONTEXT_MANAGER_TAB_TITLE)
        if (AppSettingsState.isContextManagerEnabled) {
            if (contextManagerTabIndex == -1) {
                addTab(CONTEXT_MANAGER_TAB_TITLE, ContextManagerTab(project))
            }
        } else {
            if (contextManagerTabIndex != -1) {
                removeTabAt(contextManagerTabIndex)
            }
        }
    }

    companion object {
        const val TEST_TAB_TITLE: String = "Test Suite"

        const val SEMANTIC_SEARCH_TAB_TITLE: String = "Semantic Search"

        const val CONTEXT_MANAGER_TAB_TITLE = "Inline Indexes"

        const val NATIVE_CONTEXT_MANAGER_TAB_TITLE = "Completion RAG"

        const val DEBUG_TAB_TITLE: String = "Debug"
    }
}
