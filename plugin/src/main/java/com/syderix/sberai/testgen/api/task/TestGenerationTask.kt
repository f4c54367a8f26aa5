/*
 * Asks the test generation client for test code and returns it as a task result without running
 * it. generateTest builds the request in a read action from the session, the task input and the
 * retrieved context of the target file. doRun sets the progress title from the kind, then trims
 * the response and keeps it as an in-memory file. That file comes with an empty Coverage and
 * SUCCESS status, and the result points to Steps.Test. A blank response throws instead, so run in
 * AbstractTask completes the future exceptionally.
 */
package com.syderix.sberai.testgen.api.task

import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.progress.ProgressIndicator
import com.syderix.sberai.client.testsuite.TestGenClient
import com.syderix.sberai.testgen.api.Input
import com.syderix.sberai.testgen.api.Output
import com.syderix.sberai.testgen.api.TestGenerationStatus
import com.syderix.sberai.testgen.api.coverage.Coverage
import com.syderix.sberai.testgen.api.session.AbstractSession
import com.syderix.sberai.testgen.retrieval.TestGenRetrieval
import com.syderix.sberai.widget.TellaVanBundle
import java.util.concurrent.CompletableFuture

/**
 * configIndex is sent as the request's iteration and error as its error text, unchanged for every
 * call.
 */
open class TestGenerationTask(
  private val client: TestGenClient,
  private val error: String,
  private val kind: TestGenClient.Kind,
  session: AbstractSession,
  id: TaskId,
  private val configIndex: Int,
  input: Input,
  future: CompletableFuture<TaskResult>,
) : AbstractTask(
  session,
  id,
  input,
  future,
) {

  protected open fun generateTest(
    targetCode: String,
    testCode: String,
    pi: ProgressIndicator,
  ): TestGenClient.Response {
    // Built inside a read action because it reads PSI, including the context retrieved from the
    // target file. Kind falls back to an empty string when there is no code element.
    val request = ReadAction.compute<TestGenClient.Request, RuntimeException> {
      TestGenClient.Request(
        kind = kind,
        iteration = configIndex,
        targetName = session.targetName,
        targetCode = targetCode,
        params = session.createTestGenClientParameters(),
        testCode = testCode,
        error = error,
        retrievedContext = TestGenRetrieval.retrieveContext(session.targetPsiFile),
        codeElement = session.testableElement.codeElement?.kind ?: "",
      )
    }
    // The callback throws ProcessCanceledException once pi is cancelled.
    return client.ask(request) { pi.checkCanceled() }
  }

  override fun doRun(pi: ProgressIndicator): TaskResult {
    // Kinds other than IMPROVE and HEAL get the generating title.
    title = when (kind) {
      TestGenClient.Kind.IMPROVE -> TellaVanBundle.message(
        "giga.code.test.generation.task.improving.test.progress.title",
        id.attempt,
      )

      TestGenClient.Kind.HEAL -> TellaVanBundle.message(
        "giga.code.test.generation.task.healing.test.progress.title",
        id.attempt,
      )

      else -> TellaVanBundle.message(
        "giga.code.test.generation.task.generating.test.progress.title",
        id.attempt,
      )
    }
    // The input's current test code is sent along with the target code.
    val response = generateTest(input.targetCode, input.testCode, pi)
    return TaskResult(
      if (response.result.trim().isNotBlank()) {
        Output(
          session.createInMemoryFile(response.result.trim()),
          Coverage(),
          TestGenerationStatus.SUCCESS,
        )
      } else {
        // Throws IllegalStateException, which run in AbstractTask catches as a general Exception,
        // logs and passes to the future.
        error("No test code!")
      },
      Steps.Test,
    )
  }
}
