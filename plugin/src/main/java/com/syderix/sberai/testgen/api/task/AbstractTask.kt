/*
 * Runs one test-generation step as an IntelliJ background task and reports the outcome through a
 * CompletableFuture that callers wait on. Subclasses supply doRun, and run completes the future
 * with its result or with the exception that ended it. The runTest helpers write the input test
 * code to a file, launch its test class and wait for the results. They then pack coverage, status
 * and extracted errors into an Output.
 */
package com.syderix.sberai.testgen.api.task

import com.tellavan.test.api.utils.run.CompilationFailedException
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.Task
import com.intellij.psi.PsiFile
import com.syderix.sberai.service.generation.tests.ErrorExtractor
import com.syderix.sberai.testgen.api.Input
import com.syderix.sberai.testgen.api.Output
import com.syderix.sberai.testgen.api.TestGenerationStatus
import com.syderix.sberai.testgen.api.coverage.Coverage
import com.syderix.sberai.testgen.api.coverage.CoverageUtils
import com.syderix.sberai.testgen.api.session.AbstractSession
import com.syderix.sberai.testgen.api.utils.run.RunHelper
import com.syderix.sberai.testgen.api.utils.run.RunListeners
import com.syderix.sberai.util.openapi.PsiUtil
import com.syderix.sberai.widget.TellaVanBundle
import java.util.concurrent.CompletableFuture

abstract class AbstractTask(
  protected val session: AbstractSession,
  protected val id: TaskId,
  protected val input: Input,
  protected val future: CompletableFuture<TaskResult>,
) : Task.Backgroundable(
  session.project,
  TellaVanBundle.message("giga.code.running.progress.title"),
) {

  protected abstract fun doRun(pi: ProgressIndicator): TaskResult

  final override fun run(pi: ProgressIndicator) {
    // Exposes the indicator on the session while the task runs, and the finally block resets it to
    // null on every exit path.
    session.pi = pi
    try {
      future.complete(doRun(pi))
    } catch (e: ProcessCanceledException) {
      future.completeExceptionally(e)
      // Cancellation is rethrown so the platform treats the task as cancelled, while other
      // failures are only logged after the future is failed.
      throw e
    } catch (e: TaskException) {
      future.completeExceptionally(e)
      logger.warn("Task $id has failed!", e)
    } catch (e: Exception) {
      future.completeExceptionally(e)
      logger.warn("Task $id has failed!", e)
    } finally {
      session.pi = null
    }
  }

  /**
   * If the qualified name is null, the !! throws, and runTest's catch turns that into a failed
   * Output instead of a crash.
   */
  private fun collectCoverage(): Coverage? =
      ReadAction.compute<Coverage?, RuntimeException> {
        CoverageUtils.collect(
          session.project,
          session.element,
          session.getQualifiedName(session.element)!!,
        )
      }

  protected fun runTest(pi: ProgressIndicator): Output {
    logger.info("Running $id...")
    pi.checkCanceled()
    // The test code is written to a temp file so PSI can resolve it and find its class before the
    // run.
    val tempFile = session.createTempFile(input.testCode)
    val psiTestFile = PsiUtil.findFile(session.project, tempFile)
        ?: error("Unable to find temp psi file!")
    return runTest(psiTestFile, pi)
  }

  protected fun runTest(testFile: PsiFile, pi: ProgressIndicator): Output {
    try {
      pi.checkCanceled()
      // Finding the class and starting the run happen inside a read action, and waiting happens
      // after it. The use call closes the listeners once results arrive.
      val runListeners = ReadAction.compute<RunListeners, RuntimeException> {
        val testPsiClass = session.getTestPsiClass(testFile)
            ?: error("There is no class defined in source code!")
        RunHelper.run(
          testPsiClass,
          session.project,
          pi,
        )
      }
      val runTestResult = runListeners.use { it.waitFor(pi) }
      val inMemoryInputFile = session.createInMemoryFile(input.testCode)
      val coverage = collectCoverage() ?: Coverage()
      val testResult = runTestResult.testResult
      // Only an explicit pass counts as SUCCESS, so a null testResult also gives RUN_FAILED.
      val status = if (testResult?.passed == true) TestGenerationStatus.SUCCESS
      else TestGenerationStatus.RUN_FAILED
      return Output(
        inMemoryInputFile,
        coverage,
        status,
        ErrorExtractor.extract(testResult?.errors),
      )
    } catch (e: ProcessCanceledException) {
      // The future is failed here already, so the later completeExceptionally in run has no effect
      // on it.
      future.completeExceptionally(e)
      throw e
    } catch (e: Exception) {
      logger.warn("Task failed: $id!", e)
      return Output(
        session.createInMemoryFile(input.testCode),
        status = when {
          e is CompilationFailedException -> TestGenerationStatus.COMPILATION_FAILED

          input.testCode.isEmpty() -> TestGenerationStatus.GENERATION_FAILED

          else -> TestGenerationStatus.COMPILATION_FAILED
        },
        error = ErrorExtractor.extract(e),
      )
    }
  }

  companion object {
    val logger = Logger.getInstance(AbstractTask::class.java)
  }
}
