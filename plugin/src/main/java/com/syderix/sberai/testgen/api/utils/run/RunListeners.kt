/*
 * Watches one launch, identified by the executor id and ExecutionEnvironment given to the
 * constructor, through project message-bus listeners, and reports how it went. When the launch is
 * scheduled, the current PSI text of the file is written to disk, the module's JPS test output is
 * deleted, and the next build's Build tool window popups are suppressed. Process state, a
 * testing-started flag and the test result live in volatile fields that waitFor polls. The object
 * must exist before the launch is scheduled, because subscriptions start in init, and close should
 * follow waitFor.
 */
package com.syderix.sberai.testgen.api.utils.run

import com.tellavan.test.api.utils.run.CompilationFailedException
import com.intellij.build.BuildContentManager
import com.intellij.build.BuildProgressListener
import com.intellij.build.BuildProgressObservable
import com.intellij.build.BuildViewManager
import com.intellij.build.DefaultBuildDescriptor
import com.intellij.build.events.FinishBuildEvent
import com.intellij.build.events.StartBuildEvent
import com.intellij.execution.ExecutionListener
import com.intellij.execution.ExecutionManager
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.testframework.Filter
import com.intellij.execution.testframework.sm.runner.SMTRunnerEventsAdapter
import com.intellij.execution.testframework.sm.runner.SMTRunnerEventsListener
import com.intellij.execution.testframework.sm.runner.SMTestProxy
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.WriteAction
import com.intellij.openapi.application.invokeAndWaitIfNeeded
import com.intellij.openapi.compiler.CompilerPaths
import com.intellij.openapi.externalSystem.service.execution.ExternalSystemRunConfiguration
import com.intellij.openapi.externalSystem.service.execution.ExternalSystemRunConfigurationViewManager
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.psi.PsiManager
import com.intellij.task.ProjectTaskContext
import com.intellij.task.ProjectTaskListener
import com.intellij.task.ProjectTaskManager
import com.intellij.task.ProjectTaskRunner
import com.intellij.task.impl.JpsProjectTaskRunner
import com.intellij.util.ThreeState
import com.intellij.util.messages.MessageBusConnection
import java.io.File
import java.nio.file.Path
import java.util.concurrent.ConcurrentSkipListSet

class RunListeners(
    private val executorId: String,
    val env: ExecutionEnvironment,
    file: VirtualFile
) : AutoCloseable {

    /**
     * waitFor compares these values by declaration order, so TERMINATED must stay last and
     * NOT_STARTED must stay before it.
     */
    enum class ProcessState {
        NONE, SCHEDULED, NOT_STARTED, STARTED, TERMINATED
    }

    /**
     * The state fields are volatile so that writes from listener callbacks are visible to the
     * polling loops in waitFor.
     */
    @Volatile
    private var processState = ProcessState.NONE
    @Volatile
    private var compilationStatus: CompilationStatus? = null
    @Volatile
    private var testingStarted = false
    @Volatile
    private var testResult: TestResult? = null

    data class TestResult(
        val passed: Boolean = false,
        val errors: List<String> = emptyList()
    )

    data class RunResult(
        val compilationStatus: CompilationStatus?,
        val testResult: TestResult?
    )

    /**
     * All three init subscriptions share this connection, so one disconnect in close removes them
     * together.
     */
    private val connection: MessageBusConnection = env.project.messageBus.connect()
    /**
     * Finds the first ProjectTaskRunner that accepts a build of the file's module, treating any
     * exception from canRun as false. The module's test output directory is deleted only when that
     * runner is the JPS one.
     */
    private fun invalidateJpsTestOutputIfNeeded(listener: ExecutionListener, env: ExecutionEnvironment, testSourceFile: VirtualFile) {
        // Invalidate JPS test output (if present)
        val sourceFileModule = ProjectFileIndex.getInstance(env.project).getModuleForFile(testSourceFile) ?: return
        val compileBeforeRunTask =
            ProjectTaskManager.getInstance(env.project).createModulesBuildTask(sourceFileModule, false, false, false)
        val jpsTaskRunner =
            ProjectTaskRunner.EP_NAME.getExtensions().firstOrNull { taskRunner: ProjectTaskRunner ->
                runCatching {
                    @Suppress("DEPRECATION")
                    taskRunner.canRun(compileBeforeRunTask)
                }.getOrDefault(false)
            } as? JpsProjectTaskRunner
        if (jpsTaskRunner != null) {
            // If the module has no test output directory yet, there is nothing to delete.
            val moduleOutputDirectory = CompilerPaths.getModuleOutputDirectory(sourceFileModule, true) ?: return
            // Deleting a VirtualFile needs a write action, and runAndWait blocks until the
            // deletion has finished.
            WriteAction.runAndWait<Throwable> {
                moduleOutputDirectory.delete(listener)
            }
        }
    }

    /**
     * Prints the whole result tree into an ErrorCollectingPrinter and returns what that printer
     * gathered.
     */
    private fun collectErrors(testsRoot: SMTestProxy.SMRootTestProxy): List<String> {
        val printer = ErrorCollectingPrinter()
        testsRoot.printOn(printer)
        return printer.toList()
    }

    /**
     * Both the executor id and the environment must match, so events from other launches in the
     * project are ignored.
     */
    private fun match(executorId: String, env: ExecutionEnvironment) = executorId == this.executorId && env == this.env

    init {
        // Both callbacks only delegate to the defaults, so project task events leave no state
        // here.
        connection.subscribe(ProjectTaskListener.TOPIC, object : ProjectTaskListener {

            override fun started(context: ProjectTaskContext) {
                super.started(context)
            }

            override fun finished(result: ProjectTaskManager.Result) {
                super.finished(result)
            }
        })
        connection.subscribe(ExecutionManager.EXECUTION_TOPIC, object : ExecutionListener {
            // Holds the paths this listener wrote. remove returns true only once per add, so the
            // file is deleted at most once even if both the not-started and terminated events
            // arrive.
            private val createFiles = ConcurrentSkipListSet<String>()

            /**
             * Before the launch the in-memory content of the test file is written to disk;
             *  the written file is deleted again when the process ends or fails to start.
             */
            override fun processStartScheduled(executorId: String, env: ExecutionEnvironment) {
                if (match(executorId, env)) {
                    processState = ProcessState.SCHEDULED
                    // If no PSI file is found, nothing is written or invalidated, but build-event
                    // listening still starts.
                    val psiFile = PsiManager.getInstance(env.project).findFile(file)
                    if (psiFile != null) {
                        // Writes the in-memory text, including unsaved edits, over the file's path
                        // on disk.
                        FileUtil.writeToFile(File(file.path), psiFile.text)
                        createFiles.add(file.path)
                        invalidateJpsTestOutputIfNeeded(this, env, file)
                    }
                    startListeningBuildEvents(env)
                }
            }

            override fun processNotStarted(executorId: String, env: ExecutionEnvironment) {
                if (match(executorId, env)) {
                    // NOT_STARTED makes waitFor throw CompilationFailedException.
                    processState = ProcessState.NOT_STARTED
                    if (createFiles.remove(file.path)) {
                        FileUtil.delete(Path.of(file.path))
                    }
                }
            }

            override fun processStarted(executorId: String, env: ExecutionEnvironment, handler: ProcessHandler) {
                if (match(executorId, env)) {
                    processState = ProcessState.STARTED
                }
            }

            override fun processTerminated(
                executorId: String,
                env: ExecutionEnvironment,
                handler: ProcessHandler,
                exitCode: Int
            ) {
                if (match(executorId, env)) {
                    processState = ProcessState.TERMINATED
                    if (createFiles.remove(file.path)) {
                        FileUtil.delete(Path.of(file.path))
                    }
                }
            }
        }
                             )
        connection.subscribe(SMTRunnerEventsListener.TEST_STATUS, object : SMTRunnerEventsAdapter() {
            override fun onTestingStarted(testsRoot: SMTestProxy.SMRootTestProxy) {
                // This flag tells waitFor to keep waiting for testResult after the process ends.
                testingStarted = true
            }

            override fun onTestingFinished(testsRoot: SMTestProxy.SMRootTestProxy) {
                // Keeps only test proxies whose name equals the file name without extension; for
                // example, FooTest.kt matches a proxy named FooTest.
                val tests = testsRoot.collectChildren(object : Filter<SMTestProxy>() {
                    override fun shouldAccept(test: SMTestProxy): Boolean = (file.nameWithoutExtension == test.name)
                })
                // The run passes only if at least one matching proxy exists and the root is
                // neither interrupted nor a defect. Errors are collected whatever the outcome.
                testResult = TestResult(
                    !tests.isEmpty() && !testsRoot.isInterrupted && !testsRoot.isDefect,
                    collectErrors(testsRoot)
                )
            }
        }
        )
    }

    /**
     * Polls every 10 ms until the process terminates. It throws on cancellation, on NOT_STARTED,
     * or after 1000 * 60 = 60000 ms. If testing started, it then waits up to about 2 s more for
     * testResult.
     */
    fun waitFor(pi: ProgressIndicator?): RunResult {
        var t0 = System.currentTimeMillis()
        // NONE, SCHEDULED and STARTED all rank below TERMINATED, so they keep the loop running.
        while (processState < ProcessState.TERMINATED) {
            pi?.checkCanceled()
            if (processState == ProcessState.NOT_STARTED) {
                throw CompilationFailedException(compilationStatus)
            }
            val delta = System.currentTimeMillis() - t0
            if (delta >= 1000 .toLong() * 60) {
                throw IllegalStateException("Timed out waiting for process to terminate!")
            }
            Thread.sleep(10)
        }
        if (testingStarted) {
            // The clock is reset so the 2 s grace period counts from termination, not from the
            // start of the call.
            t0 = System.currentTimeMillis()
            while (testResult == null) {
                pi?.checkCanceled()
                val delta = System.currentTimeMillis() - t0
                // After the break, testResult may still be null, and it is returned as null in
                // RunResult.
                if (delta > 2000) {
                    break
                }
                Thread.sleep(10)
            }
        }
        return RunResult(compilationStatus, testResult)
    }

    override fun close() {
        // Build progress listeners from startListeningBuildEvents are bound to their own
        // disposables, not to this connection, so disconnecting does not remove them.
        connection.disconnect()
    }

    /**
     * Uses the external-system view manager when the run profile is a Gradle external-system
     * configuration, and BuildViewManager otherwise. It registers a start listener that acts once,
     * on the first StartBuildEvent. That listener in turn registers a finish listener for the same
     * build id.
     */
    private fun startListeningBuildEvents(env: ExecutionEnvironment) {
        // TODO: support other build systems
        // TODO: check usages of the objects and maybe get rid of build view manager stuff
        val buildProgressObserver = if ((env.runProfile as? ExternalSystemRunConfiguration)?.settings?.externalSystemId?.id == "GRADLE") {
            env.project.getService(ExternalSystemRunConfigurationViewManager::class.java)
        } else {
            env.project.getService(BuildViewManager::class.java)
        }
        val startEventListenerDisposable = Disposer.newDisposable()
        // Every event other than a build start is ignored, and the listener stays registered until
        // the first start arrives.
        buildProgressObserver.addListener(BuildProgressListener { buildId, event ->
            if (event !is StartBuildEvent) {
                return@BuildProgressListener
            }
            // Prevent BuildView on-fail behavior
            (event.buildDescriptor as? DefaultBuildDescriptor)?.apply {
                // Prevent popping up Error view
                navigateToError = ThreeState.NO
                // These descriptor flags keep a failed build from activating the tool window or
                // jumping to the error.
                activateToolWindowWhenFailed = false
                activateToolWindowWhenAdded = false
            }
            // Prevent BuildView on-success behavior
            invokeAndWaitIfNeeded {
                BuildContentManager.getInstance(env.project)
                    .orCreateToolWindow
                    .takeIf { it.isAvailable }
                    ?.apply {
                        isAvailable = false
                        toHideOnEmptyContent = false
                    }
            }

            // Restore the Build tool window once this build has finished
            val finishEventListenerDisposable = Disposer.newDisposable()
            buildProgressObserver.addListener(BuildProgressListener { anotherBuildId, anotherEvent ->
                if (buildId !== anotherBuildId) {
                    return@BuildProgressListener
                }
                if (anotherEvent !is FinishBuildEvent) {
                    return@BuildProgressListener
                }
                // Restoration is deferred to the EDT and then deferred again through the tool
                // window manager. It happens only if the "Build" window is still unavailable.
                ApplicationManager.getApplication().invokeLater {
                    val toolWindowManager = ToolWindowManager.getInstance(env.project)
                    toolWindowManager
                        .getToolWindow("Build")
                        ?.takeIf { !it.isAvailable }
                        ?.apply {
                            toolWindowManager.invokeLater {
                                isAvailable = true
                                toHideOnEmptyContent = true
                            }
                        }
                }
                // Disposing here unregisters the finish listener after the first matching finish
                // event, so it restores the window once.
                Disposer.dispose(finishEventListenerDisposable)
            }, finishEventListenerDisposable)
            // The start listener removes itself after handling one start event, so later builds
            // keep their normal Build view behavior.
            Disposer.dispose(startEventListenerDisposable)
        }, startEventListenerDisposable)
    }
}
