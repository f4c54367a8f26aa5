/*
 * Hosts the test-generation tabs pane in a tool window panel and drives it from a timer: the EDT
 * scheduler calls worker, which forwards to TestSuiteTabs.advance and turns any failure into a log
 * entry and a warning notification. startNewSession opens a tab for an element through a language
 * provider. A hierarchy listener logs opened and closed events whenever the panel's showing state
 * flips. Disposing stops the timer and then disposes the tabs pane.
 */
package com.syderix.sberai.widget.toolWindow.tests

import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.SimpleToolWindowPanel
import com.intellij.openapi.util.Disposer
import com.intellij.psi.PsiElement
import com.intellij.util.concurrency.EdtScheduledExecutorService
import com.syderix.sberai.service.generation.tests.TestGenerationSupport
import com.syderix.sberai.service.logging.LoggingService
import com.syderix.sberai.service.notification.NotificationsUtils
import com.syderix.sberai.testgen.events.TestgenClosedEvent
import com.syderix.sberai.testgen.events.TestgenEventProperties
import com.syderix.sberai.testgen.events.TestgenOpenedEvent
import com.syderix.sberai.widget.toolWindow.WithActionGroups
import java.awt.event.HierarchyEvent
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

class TestSuiteTab(val project: Project) :
    SimpleToolWindowPanel(false, false),
    WithActionGroups,
    Disposable
{
    // Runs worker on the EDT: the first tick comes one second after construction, and each later
    // tick starts 250 ms after the previous run ends.
    private val future = EdtScheduledExecutorService.getInstance().scheduleWithFixedDelay(
        this::worker,
        1000L,
        250L,
        TimeUnit.MILLISECONDS
    )

    private val tabs = TestSuiteTabs(project)

    override fun getActionGroups(): List<ActionGroup> = listOf(DefaultActionGroup())

    private fun worker() {
        // Reads the pane from content rather than from the field, so a tick does nothing while
        // content is anything else.
        val tabs = content as? TestSuiteTabs ?: return
        try {
            tabs.advance()
        } catch (_: InterruptedException) {
            logger.warn("Thread was interrupted")
            // Restores the interrupt flag, which catching InterruptedException clears.
            Thread.currentThread().interrupt()
        } catch (e: Throwable) {
            logger.warn(e)
            // Falls back to the exception class name when the message is null.
            notifyUser(e.message ?: e.javaClass.name)
        }
    }

    private fun notifyUser(message: String) {
        NotificationsUtils.warning(project, "", message)
    }

    // elementRef is handed on unevaluated, so the provider and the testable element resolve the
    // element themselves; when no provider is found, the user sees an unsupported-language error
    // and no tab is opened.
    fun startNewSession(elementRef : () -> PsiElement?) {

        val provider = TestGenerationSupport.provider { elementRef() }
        if (provider != null)
            tabs.addNewTab(provider.toTestableElement(elementRef), TestgenStartedFrom.Gutter)
        else {
            NotificationsUtils.error(project, "Unable to generate test!", "Unsupported language!")
        }
    }

    // Only displayability and showing changes pass this mask; every other hierarchy change is
    // ignored.
    private val visibilityChangedMask = (HierarchyEvent.DISPLAYABILITY_CHANGED or HierarchyEvent.SHOWING_CHANGED).toLong()
    // Starts false, so the first time the panel becomes showing, an opened event is logged.
    private var prevIsShowing = false

    init {
        setContent(tabs)
        addHierarchyListener {
            if ((it.changeFlags and visibilityChangedMask) != 0L) {
                val sh = isShowing
                // Logs only on a real flip, so several events that report the same state produce
                // one log entry.
                if (sh != prevIsShowing) {
                    prevIsShowing = sh
                    val event : TestgenEventProperties = if (sh) TestgenOpenedEvent() else TestgenClosedEvent()
                    service<LoggingService>().log(event)
                }
            }
        }
    }

    override fun dispose() {
        // Passing false lets a worker run that is already in progress finish instead of
        // interrupting it.
        future.cancel(false)
        (content as? TestSuiteTabs)?.let { Disposer.dispose(it) }
    }

    companion object {
        private val logger = Logger.getInstance(TestSuiteTabs::class.java)
    }
}
