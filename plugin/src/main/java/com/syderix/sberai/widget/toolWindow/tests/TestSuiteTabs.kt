/*
 * Manages a tabbed pane that holds a fixed Start tab and a Configuration tab, plus one tab per
 * element under test. addNewTab checks the element, then either selects the tab whose element info
 * matches or appends a LoadingTab with a close button. replaceWithMainTab and removeTab later swap
 * out or drop that loading tab. Every removal goes through the removeTabAt override, which
 * disposes Disposable tab components. advance must run on the EDT and forwards to each Advanceable
 * tab.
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
import com.syderix.sberai.widget.TellaVanBundle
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
import org.jetbrains.annotations.Nls

class TestSuiteTabs(
  val project: Project
) : JTabbedPane(TOP, WRAP_TAB_LAYOUT), Disposable {

  private val configTab: ConfigTab = ConfigTab(project)
  private val startTab: StartTab = StartTab(project, this)

  init {
    addTab(START, startTab)
    addTab(CONFIGURATION, configTab)
  }

  fun advance() {
    ApplicationManager.getApplication().assertIsDispatchThread()
    // Last tab first: a tab that removes itself, or is replaced by a tab appended at the end,
    // leaves the indices still to come unchanged.
    for (i in tabCount - 1 downTo 0) {
      // Each tab is guarded on its own, so a failing tab is logged and the rest still advance.
      try {
        (getComponentAt(i) as? Advanceable)?.advance()
      } catch (e: Throwable) {
        logger.warn("Unable to advance tab \"${getTitleAt(i)}\"", e)
      }
    }
  }

  fun replaceWithMainTab(loadingTab: LoadingTab, session: AbstractSession) {
    val tabIndex = indexOfComponent(loadingTab)
    // error throws IllegalStateException when the loading tab is no longer in the pane.
    if (tabIndex == -1)
      error("Unable to find loading tab!")
    val title = getTitleAt(tabIndex)
    removeTabAt(tabIndex)
    // The main tab is appended at the end rather than put back in place: with Start, Config, A
    // (loading), B, replacing A gives Start, Config, B, A and selects index 3.
    addTab(title, this.getIcon(session.testableElement), MainTab(session))
    installTabComponent(tabCount - 1)
    selectedIndex = tabCount - 1
  }

  fun removeTab(loadingTab: LoadingTab) {
    val tabIndex = indexOfComponent(loadingTab)
    if (tabIndex == -1)
      error("Unable to find loading tab!")
    removeTabAt(tabIndex)
    selectedIndex = tabCount - 1
  }

  fun addNewTab(element: TestableElement?, origin: TestgenStartedFrom) {
    if (element == null) {
      NotificationsUtils.error(
        project,
        TellaVanBundle.message("giga.code.test.suite.tabs.element.is.null.error.notification.title"),
        TellaVanBundle.message("giga.code.test.suite.tabs.element.is.null.error.notification.content")
      )
      return
    }
    val tested = element.getOrNull()
    if (tested == null) {
      NotificationsUtils.error(
        project,
        TellaVanBundle.message("giga.code.test.suite.tabs.element.is.null.error.notification.title"),
        TellaVanBundle.message("giga.code.test.suite.tabs.element.is.null.error.notification.content")
      )
      return
    }
    // A resolved element that the provider does not support is rejected, and the notice names its
    // element type, or an empty string when it has none.
    if (!element.provider.isSupported(tested)) {
      NotificationsUtils.error(
        project,
        TellaVanBundle.message("giga.code.test.suite.tabs.unsupported.element.error.notification.title"),
        TellaVanBundle.message("giga.code.test.suite.tabs.unsupported.element.error.notification.content", tested.elementType ?: "")
      )
      return
    }
    // Matching is by element info, so starting again on the same element selects its tab instead
    // of opening a second one.
    val existing = indexOfTab(element)
    if (existing != -1) {
      selectedIndex = existing
    } else {
      addTab(element.info!!.run { identifier }, getIcon(element), LoadingTab(element, origin, this))
      val newIndex = tabCount - 1
      // Only tabs added here or in replaceWithMainTab get a close button; Start and Configuration
      // are added without one.
      installTabComponent(newIndex)
      selectedIndex = newIndex
    }
  }

  companion object {
    val START: @Nls String = TellaVanBundle.message("giga.code.test.suite.start.tab.title")
    val CONFIGURATION: @Nls String = TellaVanBundle.message("giga.code.test.suite.configuration.tab.title")
    private val logger: Logger = Logger.getInstance(TestSuiteTabs::class.java)
  }

  override fun dispose() {
    // Removes every tab, Start and Configuration included, so each Disposable component is
    // disposed.
    removeTabs { true }
  }

  private fun installTabComponent(index: Int) {
    setTabComponentAt(index, ButtonTabComponent(this) {
      val c = getComponentAt(it)
      // CloseAware tabs are told they are closing before the removal disposes them.
      if (c is CloseAware) {
        c.closing()
      }
      removeTabAt(it)
    })
  }

  private fun getIcon(element: TestableElement): Icon? {
    // Uses the icon of the element's parent, or no icon when the element can no longer be
    // resolved.
    return element.getOrNull()?.parent?.getIcon(0)
  }

  private fun indexOfTab(element: TestableElement): Int {
    val info = element.info ?: return -1
    for (i in 0..<tabCount) {
      val existing = getComponentAt(i) as? WithElement ?: continue
      if (existing.element.info == info) {
        return i
      }
    }
    return -1
  }

  override fun removeTabAt(index: Int) {
    // The component is read before super removes it, since afterwards the index points to a
    // different tab or to none.
    val c = getComponentAt(index)
    super.removeTabAt(index)
    if (c is Disposable) {
      Disposer.dispose(c)
    }
  }

  private fun removeTabs(predicate: (Component) -> Boolean) {
    var i = 0
    // The index moves on only when nothing was removed, because a removal shifts the later tabs
    // down. For example, with two matching tabs, both are removed at index 0.
    while (i < tabCount) {
      if (predicate(getComponentAt(i))) {
        removeTabAt(i)
      } else {
        ++i
      }
    }
  }
}
