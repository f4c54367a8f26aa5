/*
 * Scrollable, vertical-only view of one test generation session. The Generate button starts the
 * session with the global suite config, the collected examples and the instructions. While the
 * session is incomplete, the same button cancels it. Listeners registered on the session in init
 * keep the UI in step with it: they swap the button between Cancel and Regenerate, show the best
 * result or clear the code block, hide the settings during generation and toggle the progress bar.
 * A counter in the companion object is shared by every tab; while it is non-zero, coverage view
 * activation and automatic build error display are muted.
 */
package com.syderix.sberai.widget.toolWindow.tests.tabs

import com.intellij.compiler.CompilerWorkspaceConfiguration
import com.intellij.coverage.CoverageOptionsProvider
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.service
import com.intellij.openapi.ui.VerticalFlowLayout
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Ref
import com.intellij.util.ui.JBUI
import com.syderix.sberai.service.logging.LoggingService
import com.syderix.sberai.service.settings.AppSettingsState
import com.syderix.sberai.testgen.api.TestableElement
import com.syderix.sberai.testgen.api.session.AbstractSession
import com.syderix.sberai.testgen.events.TestgenSessionClickEvent
import com.syderix.sberai.testgen.events.TestgenSessionStartedEvent
import com.syderix.sberai.widget.TellaVanIcons
import com.syderix.sberai.widget.common.button.RoundedButton
import com.syderix.sberai.widget.toolWindow.tests.tabs.controls.ExamplesBlock
import com.syderix.sberai.widget.toolWindow.tests.tabs.controls.InstructionsBlock
import com.syderix.sberai.widget.toolWindow.tests.tabs.controls.ScenarioBlock
import com.syderix.sberai.widget.toolWindow.tests.tabs.controls.TestCodeBlock
import java.awt.BorderLayout
import java.util.concurrent.atomic.AtomicInteger
import javax.swing.BorderFactory
import javax.swing.JPanel
import javax.swing.JProgressBar
import javax.swing.JScrollPane
import javax.swing.ScrollPaneConstants

class MainTab(val session: AbstractSession) :
    JScrollPane(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER),
    Disposable,
    Advanceable,
    WithElement,
    CloseAware {

    /**
     * Hidden until the busy listener in init reports the session busy.
     */
    private val progressBar: JProgressBar = JProgressBar().apply {
        isIndeterminate = true
        isVisible = false
    }

    override val element: TestableElement
        get() = session.testableElement

    private val examplesBlock = ExamplesBlock(session.project, this::onClick)
    private val instructionsBlock = InstructionsBlock()
    private val scenarioBlock = ScenarioBlock(session)

    private val generateButton: RoundedButton = RoundedButton(TellaVanIcons.run, "Generate").apply {
        toolTipText = "Generate"
        addActionListener {
            // One button serves both roles: Cancel while the session is incomplete, and Generate
            // or Regenerate otherwise.
            if (session.isIncomplete) {
                session.cancel()
                onClick(TestgenSessionClickEvent.EventType.CANCEL)
            } else {
                startGeneration()
            }
        }
    }

    private val testCodeBlock = TestCodeBlock(session, this::onClick)

    private val testPanel = JPanel(BorderLayout()).apply {
        border = BorderFactory.createEmptyBorder()
        add(progressBar, BorderLayout.NORTH)
        add(testCodeBlock, BorderLayout.CENTER)
    }

    /**
     * Reads the global config from settings on every run, so edits made in the config tab apply to
     * the next generation. The data-class copy replaces the first two config properties by
     * position with the collected examples and instructions.
     */
    private fun startGeneration() {
        session.globalConfig = AppSettingsState.getInstance().testSuiteConfig
        session.config = session.config.copy(
            examplesBlock.collectExamples(),
            instructionsBlock.instructions,
        )
        session.start()
    }

    private fun onClick(eventType: TestgenSessionClickEvent.EventType) {
        service<LoggingService>().log(TestgenSessionClickEvent.from(session.id, eventType))
    }

    private fun showSettings(show: Boolean) {
        examplesBlock.isVisible = show
        instructionsBlock.isVisible = show
        scenarioBlock.isVisible = show
        // revalidate makes the layout reflow after blocks are shown or hidden.
        revalidate()
    }

    override fun advance() {
        session.advance()
    }

    /**
     * The session is owned by this tab and is disposed after the code block that was built from
     * it.
     */
    override fun dispose() {
        Disposer.dispose(testCodeBlock)
        Disposer.dispose(session)
    }

    override fun closing() {
        onClick(TestgenSessionClickEvent.EventType.CLOSE_TAB)
    }

    init {
        border = JBUI.Borders.empty(0)
        val contentPanel = JPanel(BorderLayout(0, 8)).also {
            setViewportView(it)
        }

        val buttonPanel = JPanel(BorderLayout()).apply { add(generateButton, BorderLayout.WEST) }

        val topPanel = JPanel(VerticalFlowLayout(0, 4, 4, true, true)).apply {
            add(buttonPanel)
            add(examplesBlock)
            add(instructionsBlock)
        }

        contentPanel.add(topPanel, BorderLayout.NORTH)
        contentPanel.add(testPanel, BorderLayout.CENTER)

        session.addOnBusyChangedListener {
            progressBar.isVisible = it.isBusy
        }

        session.addDistractingUISuppressors()

        // Fires on each state change. While the session is incomplete, the code block is cleared
        // and the settings are hidden. Otherwise the session's findBest result is shown and the
        // settings come back.
        session.addOnStateChangedListener {
            if (session.isIncomplete) {
                generateButton.apply {
                    text = "Cancel"
                    icon = TellaVanIcons.cancel
                    toolTipText = "Cancel generation"
                }
                testCodeBlock.setCurrent(null)
            } else {
                generateButton.apply {
                    text = "Regenerate"
                    icon = TellaVanIcons.regenerate
                    toolTipText = "Regenerate test"
                }
                testCodeBlock.setCurrent(session.findBest())
            }
            showSettings(!session.isIncomplete)
        }

        // Log session started event
        service<LoggingService>().log(TestgenSessionStartedEvent.from(session))
    }

    // Keeps coverage view and build error popups quiet while any session is busy
    private fun AbstractSession.addDistractingUISuppressors() {
        // busyCounter lives in the companion object, so it sums busy transitions over all tabs.
        // For example, two busy sessions give 2, and suppression stays on until both report idle.
        addOnBusyChangedListener {
            if (it.isBusy) busyCounter.incrementAndGet() else busyCounter.decrementAndGet()
        }
        // Any non-zero count keeps suppression on.
        val busyChecker = { busyCounter.get() != 0 }
        addCoveragePanelSuppressor(busyChecker)
        addBuildAutoShowErrorSuppressor(busyChecker)
    }

    private fun AbstractSession.addCoveragePanelSuppressor(isBusy: () -> Boolean) {
        // Holds the coverage setting as it was at this session's first busy change; null means it
        // has not been captured yet.
        val activateCoverageViewOnRun = Ref.create<Boolean>()
        addOnBusyChangedListener {
            // Locking on the Ref makes concurrent busy events for this session capture and write
            // the setting one at a time.
            synchronized(activateCoverageViewOnRun) {
                val coverageOptionsProvider = CoverageOptionsProvider.getInstance(project)
                if (activateCoverageViewOnRun.isNull) {
                    activateCoverageViewOnRun.set(coverageOptionsProvider.activateViewOnRun())
                }
                // While any session is busy, the coverage view is kept from activating. Once the
                // count is back to zero, the captured value is written back.
                coverageOptionsProvider.setActivateViewOnRun(
                    if (isBusy()) false else activateCoverageViewOnRun.get(),
                )
            }
        }
    }

    private fun AbstractSession.addBuildAutoShowErrorSuppressor(isBusy: () -> Boolean) {
        // Holds the compiler's auto-show-errors flag as first seen by this session, so it can be
        // put back later.
        val autoShowErrorsInEditor = Ref.create<Boolean>()
        addOnBusyChangedListener {
            synchronized(autoShowErrorsInEditor) {
                val workspaceConfiguration = CompilerWorkspaceConfiguration.getInstance(project)
                if (autoShowErrorsInEditor.isNull) {
                    autoShowErrorsInEditor.set(workspaceConfiguration.AUTO_SHOW_ERRORS_IN_EDITOR)
                }
                // The flag is forced off while any session is busy and restored to the captured
                // value when none is.
                workspaceConfiguration.AUTO_SHOW_ERRORS_IN_EDITOR =
                    if (isBusy()) false else autoShowErrorsInEditor.get()
            }
        }
    }

    companion object {
        /**
         * Shared by all MainTab instances, so suppression reflects every open session, not just
         * this one.
         */
        private val busyCounter: AtomicInteger = AtomicInteger()
    }
}
