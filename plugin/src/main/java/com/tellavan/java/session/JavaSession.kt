/*
 * Sets up Java test generation for one target element and keeps generated test files consistent
 * with the target source. The session sends the chosen test and mock framework labels, plus global
 * and per-session instructions, to the generation client. It starts background tasks that either
 * generate or heal tests, or run them. Before a generated file is used, fixTempFile and
 * writeToDisk both align its package statement with the target file's package and rename its first
 * top-level class. fixTempFile uses the temporary class name and writeToDisk uses the final class
 * name.
 */
package com.tellavan.java.session

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.application.WriteAction
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.progress.Task
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiFileFactory
import com.intellij.psi.PsiPackageStatement
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.search.searches.ReferencesSearch
import com.intellij.psi.util.PsiTreeUtil
import com.syderix.sberai.client.testsuite.TestGenClient
import com.syderix.sberai.testgen.api.Attempt
import com.syderix.sberai.testgen.api.Input
import com.syderix.sberai.testgen.api.TestNames
import com.syderix.sberai.testgen.api.TestableElement
import com.syderix.sberai.testgen.api.java.MockFramework
import com.syderix.sberai.testgen.api.java.TestFramework
import com.syderix.sberai.testgen.api.session.AbstractSession
import com.syderix.sberai.testgen.api.task.RunTestTask
import com.syderix.sberai.testgen.api.task.TaskResult
import com.syderix.sberai.testgen.api.task.TestGenerationTask
import com.syderix.sberai.util.Language
import com.syderix.sberai.util.extention.text
import com.syderix.sberai.util.openapi.PsiUtil
import com.syderix.sberai.widget.toolWindow.tests.TestgenStartedFrom

import java.util.Locale
import java.util.concurrent.CompletableFuture

/**
 * Defaults to JUnit 5 with Mockito unless the caller passes other frameworks.
 */
class JavaSession(
    testableElement: TestableElement,
    origin: TestgenStartedFrom,
    client: TestGenClient,
    testNames: TestNames,
    val testFramework: TestFramework = TestFramework.JUNIT5,
    val mockFramework: MockFramework = MockFramework.MOCKITO
) : AbstractSession(
    client = client,
    testableElement = testableElement,
    testNames = testNames,
    language = Language.JAVA,
    origin = origin
) {
    override fun createTestGenClientParameters(): TestGenClient.Parameters {
        val fileType = targetFileLanguage.id.lowercase(Locale.ROOT)
        val testFW = testFramework.label
        // NONE maps to an empty label, so the client receives no mock framework name.
        val mockFW = mockFramework.takeIf { it != MockFramework.NONE }?.label ?: ""
        return TestGenClient.Parameters(
            fileType,
            testFW,
            mockFW,
            TestGenClient.Instructions(globalConfig.examples, globalConfig.instructions),
            TestGenClient.Instructions(config.examples.joinToString("\n\n"), config.instructions))
    }

    override fun getTestPsiClass(file: PsiFile): PsiElement? =
        ReadAction.compute<PsiClass?, Throwable> {
            // Only the file's direct children are checked, so this finds the first top-level class
            // and returns null when there is none.
            file.children.find { it is PsiClass} as PsiClass?
        }

    /**
     * The lookup is strict, so a class element yields its enclosing class; a top-level class or
     * plain element outside any class gives null.
     */
    override fun getQualifiedName(element: PsiElement): String? =
        PsiTreeUtil.getParentOfType(element, PsiClass::class.java)?.qualifiedName

    override fun createTask(
        kind: TestGenClient.Kind,
        newInput: Input,
        future: CompletableFuture<TaskResult>
    ): Task.Backgroundable {
        return TestGenerationTask(
            client = client,
            kind = kind,
            session = this,
            id = nextTaskId(kind),
            configIndex = configIndex(kind),
            error = currentVariant.output.error.takeIf { kind == TestGenClient.Kind.HEAL } ?: "",
            input = newInput,
            future = future
        )
    }
    override fun createRunTestTask(
        newInput: Input,
        future: CompletableFuture<TaskResult>
    ): Task.Backgroundable {
        return RunTestTask(
            session = this,
            id = currentTaskId(),
            input = newInput,
            future = future
        )
    }

    override fun fixTempFile(file: PsiFile) {
        // runAndWait blocks until the package and class-name fixes finish.
        WriteAction.runAndWait<Throwable> {
            fixPackage(file.containingFile)
            val generatedPsiClass = ReadAction.compute<PsiClass?, Throwable> {
                file.children.find { it is PsiClass } as PsiClass?
            }
            fixClassName(generatedPsiClass, testNames.tempClassName)
        }
    }

    private fun fixClassName(generatedPsiClass: PsiClass?, newName: String) {

        // References are renamed only within the class's own file, for example constructor calls
        // or self-references in the generated test.
        fun fixReferencesTo(clazz: PsiClass?, newName: String) {
            if (clazz == null) return
            val file = clazz.containingFile ?: return
            ReferencesSearch.search(clazz, GlobalSearchScope.fileScope(file)).forEach {
                it.handleElementRename(newName)
            }
        }

        if (generatedPsiClass == null) return
        // A missing name becomes an empty string, so any non-empty new name triggers the rename.
        val oldClassName = generatedPsiClass.name ?: ""
        if (oldClassName != newName) {
            ApplicationManager.getApplication().invokeAndWait {
                WriteCommandAction.runWriteCommandAction(project) {
                    // References are updated before the class itself so the search still matches
                    // the old name.
                    fixReferencesTo(generatedPsiClass, newName)
                    generatedPsiClass.name = newName
                }
            }
        }
    }

    private fun fixPackage(testFile: PsiFile) {
        WriteCommandAction.runWriteCommandAction(project) {
            val pkg = PsiTreeUtil.findChildOfType(targetPsiFile, PsiPackageStatement::class.java)
            val testPkg = PsiTreeUtil.findChildOfType(testFile, PsiPackageStatement::class.java)
            // If the target is in the default package, the test's package is dropped; a test
            // without a package is left as it is.
            if (pkg == null) {
                testPkg?.delete()
            } else if (testPkg != null && testPkg.packageName != pkg.packageName) {
                // Build the target's package statement in a scratch file and copy it over
                val psiFileFactory = PsiFileFactory.getInstance(project)
                val tmp = psiFileFactory.createFileFromText("package ${pkg.packageName};\n",
                    targetPsiFile)
                val pkgText = PsiTreeUtil.findChildOfType(tmp, PsiPackageStatement::class.java)
                if (pkgText != null) {
                    testPkg.replace(pkgText)
                }
            }
        }
    }

    override fun writeToDisk(attempt: Attempt) {
        val text = attempt.output.file.text
        // Stops silently if writing fails or the written file has no PSI counterpart.
        val file = writeToDisk(text) ?: return
        val psiFile = PsiUtil.findFile(project, file) ?: return
        val psiClass = ReadAction.compute<PsiClass?, Throwable> {
            psiFile.children.find { it is PsiClass } as PsiClass?
        }
        fixPackage(psiFile)
        // Here the final class name is applied, replacing whatever name the generated text
        // declared.
        fixClassName(psiClass, testNames.className)
    }

}
