/*
 * Builds a KotlinSession in a cancellable background task and hands it to the caller through a
 * CompletableFuture. The run method reads the target file, its directory relative to the source
 * root, the enclosing class name and the libraries of all project modules inside one read action
 * into a TargetInfo. Outside the read lock it then picks the test path, test names, test framework
 * and mock framework from that snapshot. Success completes the future with the session; a failure
 * completes it with the exception.
 */
package com.tellavan.kotlin.task

import com.tellavan.kotlin.framework.MockFramework
import com.tellavan.kotlin.framework.TestFramework
import com.tellavan.kotlin.psi.findParentClassOrObject
import com.tellavan.kotlin.session.KotlinSession
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.Task
import com.intellij.openapi.roots.libraries.Library
import com.intellij.openapi.vfs.VirtualFile
import com.syderix.sberai.client.testsuite.TestGenClient
import com.syderix.sberai.testgen.api.TestableElement
import com.syderix.sberai.testgen.api.task.SessionInitException
import com.syderix.sberai.testgen.api.utils.TestNameUtils
import com.syderix.sberai.util.openapi.JpsUtils
import com.syderix.sberai.util.openapi.VfsUtils
import com.syderix.sberai.util.openapi.findLibraries
import com.syderix.sberai.widget.TellaVanBundle
import com.syderix.sberai.widget.toolWindow.tests.TestgenStartedFrom
import org.jetbrains.jps.model.java.JavaSourceRootType
import java.util.Locale
import java.util.concurrent.CompletableFuture

/**
 * The task's project comes from testableElement.getOrNull()!!, so the element must still resolve
 * when the task is constructed.
 */
class InitSessionTask(private val testableElement: TestableElement,
                      private val future: CompletableFuture<KotlinSession>,
                      private val origin: TestgenStartedFrom,
                      private val client: TestGenClient,
) : Task.Backgroundable(testableElement.getOrNull()!!.project,
    TellaVanBundle.message("giga.code.init.session.fetching.info.progress.title"), true) {
    /**
     * Holds the running indicator only while run executes and is reset to null in the finally
     * block.
     */
    @Volatile
    private var pi: ProgressIndicator? = null

    override fun run(indicator: ProgressIndicator) {
        pi = indicator
        try {
            indicator.checkCanceled()
            // PSI and VFS reads, including the library scan, stay inside one read action; only the
            // TargetInfo snapshot is used afterwards.
            val info = ReadAction.compute<TargetInfo, Throwable> {
                val element = testableElement.get()
                val project = element.project
                val targetFile = element.containingFile.virtualFile!!
                val srcRoot = VfsUtils.getSourceRootForFile(project, targetFile)
                val parent = targetFile.parent
                // Without a parent directory or a source root, no relative path exists to mirror
                // under a test root.
                if (parent == null || srcRoot == null) {
                    throw SessionInitException("Unable to determine relative path ")
                }
                val relativePath = VfsUtils.getRelativePath(parent, srcRoot)
                val targetClass = element.findParentClassOrObject()

                if (targetClass == null) {
                    throw SessionInitException("Target class is null")
                }
                indicator.checkCanceled()

                val libs =
                    JpsUtils.getProjectModules(project)
                        .flatMap { JpsUtils.getLibraries(it) }
                        .toSet()
                TargetInfo(relativePath, targetFile, targetClass.name!!, libs)
            }

            // For each test source root of every module, the relative path is appended, and the
            // candidate sharing the longest prefix with the target file's path wins. For target
            // /p/app/src/main/a/B.kt and relativePath a, /p/app/src/test/a (shares /p/app/src/, 11
            // chars) beats /p/lib/src/test/a (shares /p/, 3 chars). The sort is stable, so ties
            // keep module order.
            val testPath = JpsUtils.getProjectModules(project!!)
                .flatMap { JpsUtils.getModuleSourceRoots(it, JavaSourceRootType.TEST_SOURCE) }
                .map { it.path + "/" + info.relativePath }
                .sortedWith(compareBy { -it.commonPrefixWith(info.targetFile.path).length })
                .firstOrNull()
                    ?: throw SessionInitException("Unable to determine test class path. Check your project settings.")
            val testNames = TestNameUtils.getTestNames(info.targetClassName, info.targetFile.extension ?: "", testPath)

            // The order of TestFramework.values() sets priority: the first framework whose
            // searchBy text appears in a lowercased library name is used.
            val tfs = TestFramework.values()
                .filter { tf -> info.libs.any { it.presentableName.lowercase(Locale.getDefault()).contains(tf.searchBy) } }
            val mfs = info.libs.findLibraries(MockFramework::class.java)
            val tf = tfs.firstOrNull() ?: throw SessionInitException("Test framework is not configured for this project!")
            // A missing mock library is not an error; the session falls back to
            // MockFramework.NONE.
            val mf: MockFramework = mfs.firstOrNull() ?: MockFramework.NONE
            val session = KotlinSession(testableElement, origin, client, testNames, tf, mf)
            // A cancellation here still lands in the ProcessCanceledException branch, so the
            // future never receives a session after the user cancels.
            indicator.checkCanceled()
            future.complete(session)
        } catch (e: ProcessCanceledException) {
            future.completeExceptionally(e)
            // Cancellation is rethrown so the platform sees the task as cancelled, while other
            // exceptions reach the caller only through the future.
            throw e
        } catch (e: Exception) {
            future.completeExceptionally(e)
        } finally {
            pi = null
        }
    }

    /**
     * Snapshot of the values read under the read lock, so no PSI access is needed after the read
     * action ends.
     */
    data class TargetInfo(
        val relativePath: String?,
        val targetFile: VirtualFile,
        val targetClassName: String,
        val libs: Collection<Library>
    )
}
