/*
 * Runs a loop of test-generation attempts for one testable element and exposes the recorded
 * attempts as a Swing list model. start() resets the counters and marks the session incomplete.
 * Each later call to advance() first collects the result of the finished background task through
 * the shared `future`, records or discards it as an attempt, and then queues the next task that
 * subclasses build in createTask or createRunTestTask. advance() does nothing while a task is
 * still running, so callers must invoke it repeatedly until `nextStep` runs out. Listeners hear
 * about busy changes (`future` set or cleared) and state changes.
 */
package com.syderix.sberai.testgen.api.session

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.application.TransactionGuard
import com.intellij.openapi.application.WriteAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.testFramework.LightVirtualFile
import com.intellij.util.ExceptionUtil
import com.syderix.sberai.service.generation.tests.ErrorExtractor
import com.syderix.sberai.service.notification.NotificationsUtils
import com.syderix.sberai.testgen.api.Attempt
import com.syderix.sberai.testgen.api.Input
import com.syderix.sberai.testgen.api.Output
import com.syderix.sberai.testgen.api.SessionConfig
import com.syderix.sberai.testgen.api.TestGenerationStatus
import com.syderix.sberai.testgen.api.TestGenerationStatus.GENERATION_FAILED
import com.syderix.sberai.testgen.api.TestGenerationStatus.SUCCESS
import com.syderix.sberai.testgen.api.TestNames
import com.syderix.sberai.testgen.api.TestSuiteConfig
import com.syderix.sberai.testgen.api.TestableElement
import com.syderix.sberai.testgen.api.client.TestGenClient
import com.syderix.sberai.testgen.api.coverage.CoverageDelta
import com.syderix.sberai.testgen.api.task.Steps
import com.syderix.sberai.testgen.api.task.TaskException
import com.syderix.sberai.testgen.api.task.TaskId
import com.syderix.sberai.testgen.api.task.TaskResult
import com.syderix.sberai.util.Language
import com.syderix.sberai.util.extention.getText
import com.syderix.sberai.util.extention.setText
import com.syderix.sberai.util.openapi.PsiUtil
import com.syderix.sberai.util.openapi.VfsUtils
import com.syderix.sberai.widget.toolWindow.tests.TestgenStartedFrom
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicInteger
import javax.swing.AbstractListModel
import javax.swing.JOptionPane

/**
 * Subclasses supply the language-specific parts: test class lookup, client parameters, task
 * creation and temp-file fixing. The base class owns step sequencing, healing limits and the
 * attempt list.
 */
abstract class AbstractSession(
  val id: UUID = UUID.randomUUID(),
  val origin: TestgenStartedFrom,
  val language: Language,
  val client: TestGenClient,
  val testableElement: TestableElement,
  val testNames: TestNames,
) : AbstractListModel<Attempt>(), Disposable {

  enum class State {
    IDLE, INCOMPLETE, PRESENTED
  }

  var state: State = State.IDLE
    /**
     * Listeners fire only when the value actually changes, so assigning the same state twice
     * notifies nobody.
     */
    protected set(value) {
      val oldValue = field
      field = value
      if (oldValue != field) onStateChanged.forEach { it(this) }
    }

  @Volatile
  var pi: ProgressIndicator? = null

  var globalConfig: TestSuiteConfig = TestSuiteConfig()

  var config: SessionConfig = SessionConfig()

  private val onBusyChanged = mutableListOf<(AbstractSession) -> Unit>()

  private val onStateChanged = mutableListOf<(AbstractSession) -> Unit>()

  /**
   * This is seeded from the default TestSuiteConfig at construction. A globalConfig assigned later
   * takes effect only when start() re-reads `iterations`.
   */
  protected var attemptsLeft = globalConfig.iterations
    private set

  protected var future: CompletableFuture<TaskResult>? = null
    set(value) {
      val oldValue = field
      field = value
      if (oldValue != field) onBusyChanged.forEach { it(this) }
    }

  protected var healingsUsed = 0

  /**
   * A null value means no further task is planned. advance() turns it back into Next while
   * attempts remain.
   */
  protected var nextStep: Steps? = Steps.Next

  protected val attempts = mutableListOf<Attempt>()

  /**
   * This holds the in-progress attempt. Its input carries the target file text, and its output is
   * replaced when the running task finishes.
   */
  protected var currentVariant = firstVariant()

  protected var cancelledTasks = 0

  /**
   * This is incremented only for CREATE tasks, so HEAL and IMPROVE tasks share the id of the
   * CREATE that preceded them. start() resets it to 0.
   */
  private val taskSequence = AtomicInteger()

  private val startCounter = AtomicInteger(0)

  /**
   * This holds one counter per client kind and is never reset by start(), so config indexes keep
   * growing across regenerations.
   */
  private val byKindConfigSequences = TestGenClient.Kind.entries.associateWith { AtomicInteger() }

  var isGenerationEventSend = false

  val element: PsiElement get() = testableElement.get()

  val project: Project get() = ReadAction.compute<Project, RuntimeException> { element.project }

  val targetPsiFile: PsiFile get() = element.containingFile

  val targetName: String get() = testableElement.provider.getElementInfo(element).identifier

  val targetCode: String? get() = ReadAction.compute<String?, RuntimeException> { element.containingFile?.text }

  val targetFileLanguage: com.intellij.lang.Language
    get() = ReadAction.compute<com.intellij.lang.Language, RuntimeException> { targetPsiFile.language }

  val isIncomplete get() = state == State.INCOMPLETE

  val isBusy get() = future != null

  /**
   * This is true from the second start() onward.
   */
  val isRegeneration get() = startCounter.get() > 1

  fun addOnBusyChangedListener(listener: (AbstractSession) -> Unit) {
    onBusyChanged.add(listener)
  }

  fun removeOnBusyChangedListener(listener: (AbstractSession) -> Unit) {
    onBusyChanged.remove(listener)
  }

  fun addOnStateChangedListener(listener: (AbstractSession) -> Unit) {
    onStateChanged.add(listener)
  }

  fun removeOnStateChangedListener(listener: (AbstractSession) -> Unit) {
    onStateChanged.remove(listener)
  }

  private fun firstVariant(): Attempt {
    val testable = targetCode.orEmpty()
    return Attempt(Input(testable, ""), Output())
  }

  /**
   * Example with iterations=2: after start(), the first advance sees no future, decrements
   * attemptsLeft to 1 and queues a Next task. Later calls collect results and queue more tasks.
   * Once attemptsLeft is 0 and the step is Next, the step becomes null, the state moves to
   * PRESENTED and a balloon is shown.
   */
  fun advance() {
    try {
      if (!processFutureResult()) return
      check(future == null) { "Previous attempt is not completed yet!" }
      if (state == State.IDLE) return
      if (nextStep == null && attemptsLeft > 0) nextStep = Steps.Next
      if (nextStep == Steps.Next && attemptsLeft <= 0) nextStep = null
      // Only Next consumes an iteration and resets the heal budget, so Heal and Test steps are
      // free.
      if (nextStep == Steps.Next) {
        attemptsLeft--
        healingsUsed = 0
      }
      when (val realNextStep = nextStep) {
        null -> if (state == State.INCOMPLETE) {
          state = State.PRESENTED
          // This relies on the declaration order of TestGenerationStatus, counting every status at
          // or above RUN_FAILED.
          val numSuccesses = attempts.count {
            val status = it.output.status
            status != null && status >= TestGenerationStatus.RUN_FAILED
          }
          showNotificationBalloon(numSuccesses, globalConfig.iterations)
        }

        else -> startNewTask(realNextStep)
      }
    } catch (ignored: InterruptedException) {
      logger.warn("Thread interrupted!")
      Thread.currentThread().interrupt()
    } catch (ex: Exception) {
      nextStep = null
      attemptsLeft = 0
      logger.warn("Failed to advance!", ex)
    }
  }

  abstract fun getTestPsiClass(file: PsiFile): PsiElement?

  abstract fun createTestGenClientParameters(): TestGenClient.Parameters

  protected fun nextTaskId(kind: TestGenClient.Kind) =
    if (kind == TestGenClient.Kind.CREATE) TaskId(taskSequence.incrementAndGet())
    else currentTaskId()

  protected fun currentTaskId() = TaskId(taskSequence.get())

  /**
   * The first call for a kind returns 1.
   */
  protected fun configIndex(kind: TestGenClient.Kind) = byKindConfigSequences[kind]!!.incrementAndGet()

  abstract fun writeToDisk(attempt: Attempt)

  /**
   * This uses the natural ordering of Attempt and returns null when no attempt has been recorded.
   */
  fun findBest(): Attempt? = attempts.maxOrNull()

  abstract fun getQualifiedName(element: PsiElement): String?

  private fun showNotificationBalloon(success: Int, total: Int) {
    showNotificationBalloon("Generation complete!")
  }

  private fun showNotificationBalloon(text: String) {
    NotificationsUtils.info(this.project, "", text)
  }

  private fun withNewInput(newInput: Input) = currentVariant.copy(input = newInput)

  private fun startNewTask(step: Steps) {
    val currentPair = currentVariant
    // Test and Heal steps send the previous output's test file text along, and Next sends an empty
    // test code.
    val newInput = currentPair.input.copy(
      testCode = if (step == Steps.Test || step == Steps.Heal) currentPair.output.file.getText() else "",
    )
    // The future is assigned before the task is built so the task can complete it. The busy
    // listeners fire here.
    future = CompletableFuture()
    val task = when (step) {
      Steps.Heal -> createTask(TestGenClient.Kind.HEAL, newInput, future!!)
      Steps.Next -> createTask(
        if (newInput.testCode.isEmpty()) TestGenClient.Kind.CREATE else TestGenClient.Kind.IMPROVE,
        newInput,
        future!!
      )

      Steps.Test -> createRunTestTask(newInput, future!!)
    }
    // The new input is stored with the old output kept, so processFutureResult can compute the
    // coverage delta against the previous result.
    currentVariant = withNewInput(newInput)
    task.queue()
  }

  protected abstract fun createTask(
    kind: TestGenClient.Kind,
    newInput: Input,
    future: CompletableFuture<TaskResult>
  ): Task.Backgroundable

  protected abstract fun createRunTestTask(newInput: Input, future: CompletableFuture<TaskResult>): Task.Backgroundable

  /**
   * Returns null when the user declines to overwrite. Otherwise it reuses the existing file or
   * creates it in the temp dir, then writes the content.
   */
  protected fun writeToDisk(content: String, askIfExists: Boolean = true): VirtualFile? {
    val dir = VfsUtils.getOrCreate(testNames.tempFileDir)
    val existingFile = dir.findChild(testNames.fileName)
    if (existingFile != null && askIfExists) {
      val confirmationResult = JOptionPane.showConfirmDialog(
        /* parentComponent = */ null,
        /* message = */ "Do you want to overwrite existing file \"${existingFile.path}\"?",
        /* title = */ "Confirmation",
        /* optionType = */ JOptionPane.YES_NO_OPTION,
        /* messageType = */ JOptionPane.QUESTION_MESSAGE
      )
      if (confirmationResult != JOptionPane.YES_OPTION) return null
    }
    val file = existingFile ?: VfsUtils.createFile(dir, testNames.fileName)
    return file.also { it.setText(project, content) }
  }

  fun start() {
    // This is ignored while a run is incomplete, so a second start() cannot reset a loop in
    // progress.
    if (!isIncomplete) {
      attempts.clear()
      nextStep = Steps.Next
      attemptsLeft = globalConfig.iterations
      state = State.INCOMPLETE
      taskSequence.set(0)
      startCounter.incrementAndGet()
      isGenerationEventSend = false
    }
  }

  /**
   * Cancelling the indicator lets the running task finish its future. The next advance() then sees
   * IDLE and drops that result.
   */
  fun cancel() {
    nextStep = null
    attemptsLeft = 0
    state = State.IDLE
    pi?.cancel()
  }

  fun createInMemoryFile(content: String): VirtualFile {
    val withBanner = withBanner(content)
    return LightVirtualFile(testNames.fileName, targetFileLanguage, withBanner)
  }

  protected abstract fun fixTempFile(file: PsiFile)

  /**
   * The in-memory file reports the temp directory as its parent and creates that directory in a
   * write action only if writing is allowed. Otherwise it reports a null parent.
   */
  fun createTempFile(content: String): VirtualFile {
    val withBanner = withBanner(content)
    val file =
      object : LightVirtualFile(testNames.tempFileName, targetFileLanguage, withBanner) {
        override fun getParent(): VirtualFile? {
          return LocalFileSystem.getInstance().findFileByPath(testNames.tempFileDir)
            ?: WriteAction.computeAndWait<VirtualFile?, Throwable> {
              if (TransactionGuard.getInstance().isWritingAllowed)
                VfsUtil.createDirectories(testNames.tempFileDir)
              else null
            }
        }
      }
    PsiUtil.findFile(project, file)?.let { fixTempFile(it) }
    return file
  }

  // Prepends the banner unless the content is blank or already carries it.
  private fun withBanner(content: String): String =
    content.takeIf { it.isBlank() || it.contains(GENERATED_BY) }
      ?: (BANNER.trimIndent() + "\n$content")

  /**
   * Returns false only while the task is still running. Otherwise it consumes the result, clears
   * `future` and returns true, even when the attempt is discarded.
   */
  private fun processFutureResult(): Boolean {
    val f = future ?: return true
    if (!f.isDone) return false
    val prevVariant = currentVariant
    val result = try {
      f.get()
    } catch (ex: CancellationException) {
      // A cancelled task becomes an INTERRUPTED attempt and still continues with Next.
      cancelledTasks++
      TaskResult(Output(status = TestGenerationStatus.INTERRUPTED), Steps.Next)
    } catch (ex: Exception) {
      // The response's raw text and config are kept only when a TaskException sits in the cause
      // chain. No status is set on this path.
      val taskException = ExceptionUtil.findCause(ex, TaskException::class.java)
      TaskResult(
        Output(
          error = ErrorExtractor.extract(ex),
          raw = taskException?.response?.raw,
          config = taskException?.response?.config,
        ), Steps.Next
      )
    }
    currentVariant = currentVariant.copy(output = result.output)
    nextStep = result.next
    future = null
    // After cancel() the result is thrown away and the variant is rebuilt from the current target
    // code.
    if (state == State.IDLE) {
      currentVariant = firstVariant()
      return true
    }
    // Example: if the best listed attempt is RUN_FAILED and this one is GENERATION_FAILED, this
    // result is discarded unless a heal is scheduled.
    val maxListedStatus =
      attempts.maxOfOrNull { it.output.status ?: GENERATION_FAILED }
        ?: GENERATION_FAILED
    val currentStatus = currentVariant.output.status ?: GENERATION_FAILED
    val shouldBeDiscarded = maxListedStatus > currentStatus
    // A heal is tried only for statuses strictly between GENERATION_FAILED and SUCCESS that carry
    // error text. The limit is MAX_HEALS per Next step.
    val shouldBeHealed =
      currentStatus > GENERATION_FAILED &&
          currentStatus < SUCCESS &&
          !currentVariant.output.error.isNullOrEmpty()
    if (healingsUsed < MAX_HEALS && shouldBeHealed) {
      nextStep = Steps.Heal
      healingsUsed++
    }
    if (shouldBeDiscarded && nextStep != Steps.Heal)
      return true // just skip this attempt
    // Coverage is recorded as the change from the previous variant's coverage to this result's
    // coverage.
    val delta = CoverageDelta(prevVariant.output.coverage, currentVariant.output.coverage)
    currentVariant = currentVariant.copy(coverage = delta)
    attempts.add(currentVariant)
    // Notifies Swing list views that one row was appended at the end.
    fireIntervalAdded(this, attempts.lastIndex, attempts.lastIndex)
    return true
  }

  override fun dispose() {}

  override fun getSize(): Int = attempts.size

  override fun getElementAt(index: Int): Attempt = attempts[index]

  companion object {
    private val logger = Logger.getInstance(AbstractSession::class.java)
    /**
     * withBanner looks for this text to avoid adding the banner twice.
     */
    const val GENERATED_BY = "Generated by TellaVan AI."
    /**
     * trimIndent strips the shared leading whitespace and the blank first and last lines before
     * the banner is prepended.
     */
    const val BANNER = """
            //
            // $GENERATED_BY
            //
           """
    const val MAX_HEALS = 3
  }
}
