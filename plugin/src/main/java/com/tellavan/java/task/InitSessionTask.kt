/*
 * Builds a JavaSession for a testable element in a cancellable background task and hands it over
 * through a CompletableFuture. Under a read lock, run collects the element's file, its path
 * relative to its source root, the class name and the libraries of every module into a TargetInfo
 * snapshot. Outside the lock, that snapshot yields the test file path, the test names and the test
 * and mock frameworks. The future gets either the session or the exception that stopped the task.
 */
package com.tellavan.java.task

import com.tellavan.java.session.JavaSession
import com.tellavan.java.utils.JavaPsiUtils
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.Task
import com.intellij.openapi.roots.libraries.Library
import com.intellij.openapi.vfs.VirtualFile
import com.syderix.sberai.client.testsuite.TestGenClient
import com.syderix.sberai.testgen.api.TestableElement
import com.syderix.sberai.testgen.api.java.MockFramework
import com.syderix.sberai.testgen.api.java.TestFramework
import com.syderix.sberai.testgen.api.task.SessionInitException
import com.syderix.sberai.testgen.api.utils.TestNameUtils
import com.syderix.sberai.util.openapi.JpsUtils
import com.syderix.sberai.util.openapi.VfsUtils
import com.syderix.sberai.util.openapi.findLibraries
import com.syderix.sberai.widget.TellaVanBundle
import com.syderix.sberai.widget.toolWindow.tests.TestgenStartedFrom
import java.util.Locale
import java.util.concurrent.CompletableFuture
import org.jetbrains.jps.model.java.JavaSourceRootType

class InitSessionTask(
    private val testableElement: TestableElement,
    private val future: CompletableFuture<JavaSession>,
    private val origin: TestgenStartedFrom,
    private val client: TestGenClient
) : Task.Backgroundable(
    testableElement.getOrNull()!!.project,
    TellaVanBundle.message("giga.code.init.session.fetching.info.progress.title"),
    true
) {
    /**
     * Holds the indicator only while run executes, and finally resets it to null; volatile makes
     * the current value visible across threads.
     */
    @Volatile
    private var pi: ProgressIndicator? = null

    override fun run(indicator: ProgressIndicator) {
        pi = indicator
        try {
            indicator.checkCanceled()
            // PSI and the project model may only be read under a read lock, so all PSI access is
            // gathered here into one TargetInfo snapshot.
            val info = ReadAction.compute<TargetInfo, Throwable> {
                val element = testableElement.get()
                val project = element.project
                val targetFile = element.containingFile.virtualFile!!
                val srcRoot = VfsUtils.getSourceRootForFile(project, targetFile)
                val parent = targetFile.parent
                // Both the parent directory and the source root are needed to compute the
                // package-relative path, so losing either one fails the session.
                if (parent == null || srcRoot == null) {
                    throw SessionInitException("Unable to determine relative path ")
                }
                val relativePath = VfsUtils.getRelativePath(parent, srcRoot)
                val targetClass = JavaPsiUtils.getClass(element)
                    ?: throw SessionInitException("Target class is null")
                indicator.checkCanceled()
                // Libraries from all modules are merged, and toSet drops any that several modules
                // share.
                val libs = JpsUtils.getProjectModules(project).flatMap { JpsUtils.getLibraries(it) }.toSet()
                TargetInfo(relativePath, targetFile, targetClass.name!!, libs)
            }
            val testRoots = JpsUtils.getProjectModules(project!!).flatMap {
                JpsUtils.getModuleSourceRoots(it, JavaSourceRootType.TEST_SOURCE)
            }
            // Each test root is joined with the relative path, and paths containing the file
            // extension sort first because false sorts before true. For example, a .java target
            // prefers ".../src/test/java/..." over other roots, and the stable sort keeps module
            // order among ties.
            val testPath = testRoots
                .map { "${it.path}/${info.relativePath}" }
                .sortedWith(
                    compareBy<String> { !it.contains(info.targetFile.extension ?: "") }
                )
                .firstOrNull()
                ?: throw SessionInitException("Unable to determine test class path. Check your project settings.")

            val testNames = TestNameUtils.getTestNames(info.targetClassName, info.targetFile.extension ?: "", testPath)

            // Frameworks keep their enum declaration order, so when several libraries match, the
            // first declared framework wins at the firstOrNull below.
            val testFrameworks = TestFramework.values().filter { tf ->
                info.libs.any { it.presentableName.lowercase(Locale.getDefault()).contains(tf.searchBy) }
            }

            val mockFrameworks = info.libs.findLibraries(MockFramework::class.java)

            val tf = testFrameworks.firstOrNull()
                ?: throw SessionInitException("Test framework is not configured for this project!")
            // A missing mock library is not an error; the session simply runs without mocking.
            val mf = mockFrameworks.firstOrNull() ?: MockFramework.NONE

            val session = JavaSession(testableElement, origin, client, testNames, tf, mf)

            // A last check means a cancelled task never delivers a session.
            indicator.checkCanceled()
            future.complete(session)
        } catch (ex: ProcessCanceledException) {
            // The future fails before the rethrow so that waiters are released, and the platform
            // still sees the cancellation.
            future.completeExceptionally(ex)
            throw ex
        } catch (ex: Exception) {
            future.completeExceptionally(ex)
        } finally {
            pi = null
        }
    }

    /**
     * Carries the values read under the lock out of the read action.
     */
    data class TargetInfo(
        val relativePath: String?,
        val targetFile: VirtualFile,
        val targetClassName: String,
        val libs: Collection<Library>
    )
}
