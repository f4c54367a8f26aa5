/*
 * Kotlin test-generation session built on AbstractSession that sends the language, the test and
 * mock framework names and the instruction sets to TestGenClient, builds generation and run tasks,
 * and finds test classes in PSI. Generated output is written to disk or to a temp file, and the
 * first top-level class or object in that file is then renamed to the configured class name. PSI
 * reads run inside ReadAction, and renaming runs as a write command on the UI thread through
 * invokeAndWait.
 */
package com.tellavan.kotlin.session

import com.tellavan.kotlin.framework.MockFramework
import com.tellavan.kotlin.framework.TestFramework
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.application.WriteAction
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.progress.Task
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.search.searches.ReferencesSearch
import com.syderix.sberai.client.testsuite.TestGenClient
import com.syderix.sberai.testgen.api.Attempt
import com.syderix.sberai.testgen.api.Input
import com.syderix.sberai.testgen.api.TestNames
import com.syderix.sberai.testgen.api.TestableElement
import com.syderix.sberai.testgen.api.session.AbstractSession
import com.syderix.sberai.testgen.api.task.RunTestTask
import com.syderix.sberai.testgen.api.task.TaskId
import com.syderix.sberai.testgen.api.task.TaskResult
import com.syderix.sberai.testgen.api.task.TestGenerationTask
import com.syderix.sberai.util.Language
import com.syderix.sberai.util.extention.text
import com.syderix.sberai.util.openapi.PsiUtil
import com.syderix.sberai.widget.toolWindow.tests.TestgenStartedFrom
import java.util.concurrent.CompletableFuture
import org.jetbrains.kotlin.idea.refactoring.memberInfo.qualifiedClassNameForRendering
import org.jetbrains.kotlin.psi.KtClassOrObject

class KotlinSession(
    testableElement: TestableElement,
    origin: TestgenStartedFrom,
    client: TestGenClient,
    testNames: TestNames,
    val testFramework: TestFramework = TestFramework.NONE,
    val mockFramework: MockFramework = MockFramework.NONE,
) : AbstractSession(
    origin = origin,
    language = Language.KOTLIN,
    client = client,
    testableElement = testableElement,
    testNames = testNames,
) {

    override fun createTestGenClientParameters(): TestGenClient.Parameters {
        val language = targetFileLanguage.id.lowercase()
        val testFrameworkName = testFramework.label
        // A NONE mock framework is sent as an empty string instead of its label, while the test
        // framework label is sent even when it is NONE.
        val mockFrameworkName = mockFramework.takeIf { it != MockFramework.NONE }?.label ?: ""
        val globalConfig = globalConfig
        val globalInstructions = TestGenClient.Instructions(globalConfig.examples, globalConfig.instructions)
        val config = config
        // Session examples are joined with a blank line between them, so examples a and b become
        // a, two newlines, then b; global examples are passed on as they are.
        val instructions = TestGenClient.Instructions(config.examples.joinToString("\n\n"), config.instructions)
        return TestGenClient.Parameters(language, testFrameworkName, mockFrameworkName, globalInstructions, instructions)
    }

    override fun getQualifiedName(element: PsiElement): String? = (element as? KtClassOrObject)?.qualifiedClassNameForRendering()

    override fun getTestPsiClass(file: PsiFile): PsiElement? {
        return ReadAction.compute<KtClassOrObject?, RuntimeException> {
            // Only direct children of the file are checked, so the first top-level class or object
            // in source order is returned, or null when there is none.
            val classes = file.children.mapNotNull { it as? KtClassOrObject }
            classes.firstOrNull()
        }
    }

    override fun createTask(
        kind: TestGenClient.Kind,
        newInput: Input,
        future: CompletableFuture<TaskResult>
    ): Task.Backgroundable {
        val taskId: TaskId = nextTaskId(kind)
        return TestGenerationTask(
            client,
            error = currentVariant.output.error.takeIf { kind == TestGenClient.Kind.HEAL } ?: "",
            kind,
            this,
            id = taskId,
            configIndex = configIndex(kind),
            input = newInput,
            future = future
        )
    }

    override fun createRunTestTask(newInput: Input, future: CompletableFuture<TaskResult>): Task.Backgroundable {
        return RunTestTask(this, currentTaskId(), newInput, future)
    }

    override fun fixTempFile(file: PsiFile) {
        // The class is looked up under a read lock, then renamed to the temporary test class name.
        val psiClass = ReadAction.compute<KtClassOrObject?, RuntimeException> {
            val classes = file.children.mapNotNull { it as? KtClassOrObject }
            classes.firstOrNull()
        }
        WriteAction.runAndWait<RuntimeException> {
            fixClassName(psiClass, testNames.tempClassName)
        }
    }

    // Renames the class and updates the references to it within its file.
    private fun fixClassName(psiClass: KtClassOrObject?, newName: String) {
        if (psiClass == null) return
        val oldName = psiClass.name.orEmpty()
        // A class with a null name compares as empty, and nothing happens when the name already
        // matches.
        if (oldName != newName) {
            val application = ApplicationManager.getApplication()
            application.invokeAndWait {
                WriteCommandAction.runWriteCommandAction(project) {
                    // References inside the class's own file are renamed before setName, while
                    // they still resolve to the class under its old name; a search after renaming
                    // the declaration would no longer find them.
                    val refs = ReferencesSearch.search(
                        psiClass,
                        GlobalSearchScope.fileScope(psiClass.containingFile),
                    )
                    for (ref in refs) {
                        ref.handleElementRename(newName)
                    }
                    psiClass.setName(newName)
                }
            }
        }
    }

    override fun writeToDisk(attempt: Attempt) {
        val content = attempt.output.file.text
        // If writing gives no file or no PSI file is found for it, the method returns before any
        // rename.
        val virtualFile = writeToDisk(content) ?: return
        val psiFile = PsiUtil.findFile(project, virtualFile) ?: return
        val psiClass = ReadAction.compute<KtClassOrObject?, RuntimeException> {
            val classes = psiFile.children.mapNotNull { it as? KtClassOrObject }
            classes.firstOrNull()
        }
        // This renames to the final class name and, unlike fixTempFile, calls fixClassName without
        // an outer write action.
        fixClassName(psiClass, testNames.className)
    }
}
