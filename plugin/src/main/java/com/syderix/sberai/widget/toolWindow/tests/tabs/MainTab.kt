/*
 * Drives one test generation session inside a scrollable tab. The user enters examples and
 * instructions and presses the button to start generation, and the same button then cancels it.
 * Session listeners keep the button, progress bar, settings visibility and shown test code in step
 * with the session's state. The owner calls advance to step the session, and a failed step cancels
 * it. A counter shared by every tab tracks busy sessions, so coverage view activation and
 * automatic build error display stay off while any session runs and are restored afterwards.
 */
package com.syderix.sberai.widget.toolWindow.tests.tabs

import com.intellij.compiler.CompilerWorkspaceConfiguration
import com.intellij.coverage.CoverageOptionsProvider
import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.ui.VerticalFlowLayout
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Ref
import com.intellij.util.ui.JBUI
import com.syderix.sberai.service.settings.AppSettingsState
import com.syderix.sberai.testgen.api.TestableElement
import com.syderix.sberai.testgen.api.session.AbstractSession
import com.syderix.sberai.widget.TellaVanBundle
import com.syderix.sberai.widget.TellaVanIcons
import com.syderix.sberai.widget.action.telemetry.TelemetryData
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

class MainTab(
    val session: AbstractSession,
) : JScrollPane(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER), Disposable, Advanceable, WithElement, CloseAware {
    
    override val element: TestableElement
        get() = session.testableElement

    private val progressBar = JProgressBar().apply {
        isIndeterminate = true
        isVisible = false
    }

    private val examplesBlock = ExamplesBlock(session.project)

    private val instructionsBlock = InstructionsBlock()

    private val scenarioBlock = ScenarioBlock(session)

    private val generateButton = RoundedButton(
        telemetrySupplier = { TelemetryData("testsuite_window.generate") },
        icon = TellaVanIcons.run,
        text = TellaVanBundle.message("giga.code.main.tab.generate.button.text")
    ).apply {
        toolTipText = TellaVanBundle.message("giga.code.main.tab.generate.button.tooltip")
        addActionListener {
            // While a run is incomplete the button acts as cancel; otherwise it starts or restarts
            // generation.
            if (session.isIncomplete) {
                session.cancel()
                return@addActionListener
            }
            startGeneration()
        }
    }

    private val testCodeBlock = TestCodeBlock(session)

    private val testPanel = JPanel(BorderLayout()).apply {
        border = BorderFactory.createEmptyBorder()
        add(progressBar, BorderLayout.NORTH)
        add(testCodeBlock, BorderLayout.CENTER)
    }

    init {
        border = JBUI.Borders.empty(0)

        val contentPanel = JPanel(BorderLayout(0, 8))
        setViewportView(contentPanel)

        val buttonPanel = JPanel(BorderLayout()).apply {
            add(generateButton, BorderLayout.WEST)
        }

        val topPanel: JPanel = JPanel(VerticalFlowLayout(0, 4, 4, true, true)).apply {
            add(buttonPanel)
            add(examplesBlock)
            add(instructionsBlock)
        }

        contentPanel.add(topPanel, BorderLayout.NORTH)
        contentPanel.add(testPanel, BorderLayout.CENTER)

        // Here isBusy is the busy flag passed with the event, not the companion's counter check.
        session.addOnBusyChangedListener { progressBar.isVisible = isBusy }
        addDistractingUISuppressors(session)

        // Incomplete means running: the button shows cancel and the code view is cleared. Once
        // finished, the button shows regenerate, the session's best result is displayed, and the
        // input blocks reappear.
        session.addOnStateChangedListener {
            if (session.isIncomplete) {
                generateButton.text = TellaVanBundle.message("giga.code.main.tab.cancel.generation.button.text")
                generateButton.icon = TellaVanIcons.cancel
                generateButton.toolTipText = TellaVanBundle.message("giga.code.main.tab.cancel.generation.button.tooltip")
                testCodeBlock.current = null
            } else {
                generateButton.text = TellaVanBundle.message("giga.code.main.tab.regenerate.button.text")
                generateButton.icon = TellaVanIcons.regenerate
                generateButton.toolTipText = TellaVanBundle.message("giga.code.main.tab.regenerate.button.tooltip")
                testCodeBlock.current = session.findBest()
            }
            showSettings(!session.isIncomplete)
        }
    }

    private fun startGeneration() {
        // Inputs are read only here, so edits made in the blocks during a run apply to the next
        // start.
        session.globalConfig = AppSettingsState.getInstance().testSuiteConfig

        session.config = session.config.copy(
            examples = examplesBlock.collectExamples(),
            instructions = instructionsBlock.getInstructions()
        )

        session.start()
    }

    private fun showSettings(show: Boolean) {
        examplesBlock.isVisible = show
        instructionsBlock.isVisible = show
        scenarioBlock.isVisible = show
        // Revalidate so the layout is recomputed after blocks are shown or hidden.
        this.revalidate()
    }

    override fun advance() {
        try {
            session.advance()
        } catch (e: InterruptedException) {
            throw e
        } catch (t: Throwable) {
            Logger.getInstance(MainTab::class.java).warn("Test generation failed", t)
            session.cancel()
        }
    }

    override fun dispose() {
        // The tab owns its session and disposes it together with the code block.
        Disposer.dispose(testCodeBlock)
        Disposer.dispose(session)
    }

    override fun closing() {}

    companion object {

        /**
         * Shared by all tabs, this counts the sessions currently busy. Two running tabs give 2,
         * and the suppressors restore settings only when the count falls back to 0.
         */
        private val busyCounter = AtomicInteger(0)

        private fun isBusy() = busyCounter.get() != 0

        private fun addDistractingUISuppressors(session: AbstractSession) {
            session.addOnBusyChangedListener {
                // isBusy here is the event's flag: becoming busy adds one, and becoming idle
                // subtracts one.
                if (isBusy) busyCounter.incrementAndGet() else busyCounter.decrementAndGet()
            }
            addCoveragePanelSuppressor(session, ::isBusy)
            addBuildAutoShowErrorSuppressor(session, ::isBusy)
        }

        @Suppress("TooGenericExceptionCaught")
        private fun addCoveragePanelSuppressor(session: AbstractSession, isBusy: () -> Boolean) {
            // Holds the user's original setting, captured on this session's first busy change; the
            // lock guards the capture and the update against concurrent events.
            val activateCoverageViewOnRun = Ref<Boolean>()
            session.addOnBusyChangedListener {
                synchronized(activateCoverageViewOnRun) {
                    // If coverage support classes cannot be loaded, the resulting errors are
                    // caught and ignored, leaving this suppression inactive.
                    try {
                        val coverageOptionsProvider = CoverageOptionsProvider.getInstance(session.project)
                        if (activateCoverageViewOnRun.isNull) activateCoverageViewOnRun.set(coverageOptionsProvider.activateViewOnRun())

                        // Example: the option is on and a session goes busy, so the count is 1 and
                        // the option is set off; when the session goes idle the count is 0 and the
                        // saved true is put back.
                        coverageOptionsProvider.setActivateViewOnRun(if (isBusy()) false else activateCoverageViewOnRun.get())
                    } catch (_: ClassNotFoundException) {
                    } catch (_: NoClassDefFoundError) {
                    }
                }
            }
        }

        private fun addBuildAutoShowErrorSuppressor(session: AbstractSession, isBusy: () -> Boolean) {
            val autoShowErrorsInEditor = Ref<Boolean>()
            session.addOnBusyChangedListener {
                synchronized(autoShowErrorsInEditor) {
                    val workspaceConfiguration = CompilerWorkspaceConfiguration.getInstance(session.project)
                    // Uses the same capture-then-override scheme as coverage, applied to showing
                    // build errors in the editor automatically; no class-loading errors are caught
                    // here.
                    if (autoShowErrorsInEditor.isNull) autoShowErrorsInEditor.set(workspaceConfiguration.AUTO_SHOW_ERRORS_IN_EDITOR)

                    workspaceConfiguration.AUTO_SHOW_ERRORS_IN_EDITOR = if (isBusy()) false else autoShowErrorsInEditor.get()
                }
            }
        }
    }
}
