/*
 * Runs the input test once under a title carrying the attempt number, and always passes the
 * resulting Output on with Steps.Next.
 */
package com.syderix.sberai.testgen.api.task

import com.intellij.openapi.progress.ProgressIndicator
import com.syderix.sberai.testgen.api.Input
import com.syderix.sberai.testgen.api.session.AbstractSession
import com.syderix.sberai.testgen.api.utils.CoverageConfigUtils
import com.syderix.sberai.widget.TellaVanBundle
import java.util.concurrent.CompletableFuture

class RunTestTask(
  session: AbstractSession,
  id: TaskId,
  input: Input,
  future: CompletableFuture<TaskResult>,
) : AbstractTask(
  session,
  id,
  input,
  future,
) {

  override fun doRun(pi: ProgressIndicator): TaskResult {
    pi.checkCanceled()
    title = TellaVanBundle.message("giga.code.run.test.task.progress.title", id.attempt)
    // The coverage configuration stays open for the whole run, and use closes it afterwards even
    // if runTest throws.
    val runListeners = CoverageConfigUtils.create(session.project)
    return runListeners.use {
      TaskResult(runTest(pi), Steps.Next)
    }
  }
}
