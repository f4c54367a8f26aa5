/*
 * Keeps a tab strip with two fixed tabs, Start and Configuration, followed by one tab per element
 * under test. addNewTab checks the element, selects its tab if one is already open, and otherwise
 * appends a LoadingTab that has a close button. A loading tab is later swapped for a MainTab built
 * from a session by replaceWithMainTab, or dropped by removeTab. TestSuiteTab's timer calls
 * advance on the EDT to step each Advanceable tab. Every removal goes through the overridden
 * removeTabAt, which disposes the removed component.
 */
package com.syderix.sberai.widget.toolWindow.tests

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.psi.util.elementType
import com.syderix.sberai.service.notification.NotificationsUtils
import com.syderix.sberai.testgen.api.TestableElement
import com.syderix.sberai.testgen.api.session.AbstractSession
import com.syderix.sberai.widget.common.ButtonTabComponent
import com.syderix.sberai.widget.toolWindow.tests.tabs.Advanceable
import com.syderix.sberai.widget.toolWindow.tests.tabs.CloseAware
import com.syderix.sberai.widget.toolWindow.tests.tabs.ConfigTab
import com.syderix.sberai.widget.toolWindow.tests.tabs.LoadingTab
import com.syderix.sberai.widget.toolWindow.tests.tabs.MainTab
import com.syderix.sberai.widget.toolWindow.tests.tabs.StartTab
import com.syderix.sberai.widget.toolWindow.tests.tabs.WithElement
import java.awt.Component
import javax.swing.Icon
import javax.swing.JTabbedPane
import javax.swing.SwingConstants

class TestSuiteTabs(val project: Project) : JTabbedPane(SwingConstants.TOP, JTabbedPane.WRAP_TAB_LAYOUT), Disposable {
    companion object {
        /**
         * Titles of the two fixed tabs, added first at indices 0 and 1; they never get a close
         * button.
         */
        const val START = "Start"
        const val CONFIGURATION = "Configuration"
        private val logger = Logger.getInstance(TestSuiteTabs::class.java)
    }

    private val configTab = ConfigTab(project)
    private val startTab = StartTab(project, this)

    init {
        addTab(START, startTab)
        addTab(CONFIGURATION, configTab)
    }

    /**
     * Called on each timer tick; a tab that throws is logged, and the remaining tabs still
     * advance.
     */
    fun advance() {
        ApplicationManager.getApplication().assertIsDispatchThread()
        // Last tab first: a tab that removes itself, or is replaced by a tab appended at the end,
        // leaves the indices still to come unchanged.
        for (i in tabCount - 1 downTo 0) {
            try {
                (getComponentAt(i) as? Advanceable)?.advance()
            } catch (e: Throwable) {
                logger.warn("Unable to advance tab \"${getTitleAt(i)}\"", e)
            }
        }
    }

    /**
     * The MainTab keeps the old title but is appended at the end, not put back at the old index:
     * with Start, Configuration, A (loading), B, replacing A gives Start, Configuration, B, A,
     * with A selected.
     */
    fun replaceWithMainTab(loadingTab: LoadingTab, session: AbstractSession) {
        val index = indexOfComponent(loadingTab)
        // The loading tab may already be gone, for instance after being closed through its tab
        // button; that case ends in an exception.
        if (index == -1) throw IllegalStateException("Unable to find loading tab!")
        val title = getTitleAt(index)
        removeTabAt(index)
        addTab(title, getIcon(session.testableElement), MainTab(session))
        installTabComponent(tabCount - 1)
        selectedIndex = tabCount - 1
    }

    fun removeTab(loadingTab: LoadingTab) {
        val index = indexOfComponent(loadingTab)
        if (index == -1) throw IllegalStateException("Unable to find loading tab!")
        removeTabAt(index)
        // Selects the last tab; when only the fixed tabs remain, this is Configuration at index 1.
        selectedIndex = tabCount - 1
    }

    private fun installTabComponent(index: Int) {
        // The callback gets the tab's current index. CloseAware tabs hear of the close before
        // removal, and removal runs through the overriding removeTabAt, so the component is
        // disposed.
        setTabComponentAt(index, ButtonTabComponent(this) {
            (getComponentAt(it) as? CloseAware)?.closing()
            removeTabAt(it)
        })
    }

    /**
     * Uses the icon of the element's PSI parent with no icon flags; returns null when the element
     * no longer resolves or has no parent.
     */
    private fun getIcon(element: TestableElement): Icon? = element.getOrNull()?.parent?.getIcon(0)

    fun addNewTab(element: TestableElement?, origin : TestgenStartedFrom) {
        // A null element and an element whose PSI no longer resolves both get the same error.
        if (element == null) {
            NotificationsUtils.error(project, "Sorry", "Selected element is null!")
            return
        }

        val e = element.getOrNull()
        if (e == null) {
            NotificationsUtils.error(project, "Sorry", "Selected element is null!")
            return
        }
        if (!element.provider.isSupported(e)) {
            NotificationsUtils.error(project, "Sorry", "Unsupported element: ${e.elementType}")
            return
        }
        // An element that is already open is not opened twice; its tab is only selected.
        val existing = indexOfTab(element)
        if (existing != -1) {
            selectedIndex = existing
        } else {
            // info must be non-null at this point, since !! throws otherwise.
            val title = element.info!!.identifier
            addTab(title, getIcon(element), LoadingTab(element, origin, this))
            installTabComponent(tabCount - 1)
            selectedIndex = tabCount - 1
        }
    }

    /**
     * Removes every tab, the fixed ones included, so each Disposable tab component is disposed.
     */
    override fun dispose() {
        removeTabs { true }
    }

    private fun indexOfTab(element: TestableElement): Int {
        // Without info no tab can match. Only tabs implementing WithElement are checked, and they
        // match when their info is equal.
        val info = element.info ?: return -1
        // Last tab first: a tab that removes itself, or is replaced by a tab appended at the end,
        // leaves the indices still to come unchanged.
        for (i in tabCount - 1 downTo 0) {
            (getComponentAt(i) as? WithElement)?.let {
                if (it.element.info == info) {
                    return i
                }
            }
        }
        return -1
    }

    /**
     * Every removal path (the close button, replaceWithMainTab, removeTab and dispose) passes
     * through here, so each Disposable component is disposed once it leaves the pane.
     */
    override fun removeTabAt(index: Int) {
        val c = getComponentAt(index)
        super.removeTabAt(index)
        if (c is Disposable) {
            Disposer.dispose(c)
        }
    }

    /**
     * i advances only past kept tabs, because removing a tab shifts the next one into index i:
     * removing all of [a, b, c] removes at index 0 three times.
     */
    private fun removeTabs(predicate: (Component) -> Boolean) {
        var i = 0
        while (i < tabCount) {
            if (predicate(getComponentAt(i))) {
                removeTabAt(i)
            } else {
                i += 1
            }
        }
    }
}
