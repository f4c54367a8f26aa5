/*
 * Wraps the test-generation tab pane in a tool window panel and drives it from a timer that calls
 * advance on the EDT every 250 ms after a one-second delay. Errors from a tick are logged and
 * shown as warnings. startNewSession picks a provider for the element and passes the pane a
 * testable element. Disposal stops the timer, then disposes the pane.
 */
package com.syderix.sberai.widget.toolWindow.tests

import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.SimpleToolWindowPanel
import com.intellij.openapi.util.Disposer
import com.intellij.psi.PsiElement
import com.intellij.util.concurrency.EdtScheduledExecutorService
import com.syderix.sberai.service.generation.tests.TestGenerationSupport
import com.syderix.sberai.service.notification.NotificationsUtils
import com.syderix.sberai.widget.TellaVanBundle
import com.syderix.sberai.widget.toolWindow.WithActionGroups
import java.util.concurrent.TimeUnit

class TestSuiteTab(val project: Project) :
  SimpleToolWindowPanel(false, false), WithActionGroups, Disposable {
  /** Periodically advances the tabs on the EDT. */
  private val future = EdtScheduledExecutorService.getInstance().scheduleWithFixedDelay(::worker, 1000, 250, TimeUnit.MILLISECONDS)

  private val tabs = TestSuiteTabs(project)

  init {
    setContent(tabs)
  }

  override fun getActionGroups(): List<ActionGroup> {
    return listOf(DefaultActionGroup())
  }

  private fun worker() {
    // The pane is read back from content, so a tick does nothing once content is no longer a
    // TestSuiteTabs.
    val tabs = content as? TestSuiteTabs ?: return
    try {
      tabs.advance()
    } catch (e: InterruptedException) {
      logger.warn("Thread was interrupted")
      // Re-sets the interrupt flag, which is normally cleared when InterruptedException is thrown.
      Thread.currentThread().interrupt()
    } catch (t: Throwable) {
      logger.warn(t)
      // Any other failure is shown to the user with its message, falling back to the exception
      // class name when the message is null.
      notifyUser(t.message ?: t::class.java.name)
    }
  }

  private fun notifyUser(message: String) {
    NotificationsUtils.warning(project, "", message)
  }

  fun startNewSession(elementRef: () -> PsiElement?) {
    val provider = TestGenerationSupport.provider { elementRef() }

    if (provider != null) {
      tabs.addNewTab(
        provider.toTestableElement(elementRef),
        TestgenStartedFrom.Gutter
      )
    } else {
      NotificationsUtils.error(
        project,
        TellaVanBundle.message("giga.code.test.suite.test.generation.error.notification.title"),
        TellaVanBundle.message("giga.code.test.suite.test.generation.error.notification.content")
      )
    }
  }

  override fun dispose() {
    // Passing false lets a tick that is already running finish instead of interrupting it, and
    // stopping the timer first keeps later ticks away from the disposed pane.
    future.cancel(false)
    (content as? TestSuiteTabs)?.run { Disposer.dispose(this) }
  }

  companion object {
    private val logger: Logger = Logger.getInstance(TestSuiteTabs::class.java)
  }
}
