/*
 * Application service that keeps language-specific test-generation providers and runs project
 * queries on a background coroutine scope. Providers are added through register and removed by
 * closing the AutoCloseable it returns. Lookups map a file's language to a provider whose language
 * set contains it. Query methods launch on Dispatchers.Default and wait for smart mode inside a
 * read action before passing results to the handler. On failure the handler gets an empty list,
 * while on cancellation the failure is only logged. Disposing the service cancels the scope along
 * with any running queries.
 */
package com.syderix.sberai.service.generation.tests

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiRecursiveElementVisitor
import com.syderix.sberai.testgen.api.TestableElement
import com.syderix.sberai.util.Language
import com.syderix.sberai.util.openapi.PsiUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import java.util.EnumSet
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.function.Supplier

@Service
class TestGenerationSupport : Disposable {

    /**
     * Keyed by each provider's language set, so only one provider per equal set can be registered.
     */
    private val providers = ConcurrentHashMap<EnumSet<Language>, LanguageTestGenerationProvider>()

    /**
     * SupervisorJob keeps one failing query from cancelling the other queries launched in this
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    fun register(provider: LanguageTestGenerationProvider): AutoCloseable {
        // putIfAbsent keeps the first provider for a given set. A later provider with an equal set
        // is not stored, and closing its closer removes nothing, because remove(key, value) only
        // matches the stored provider.
        providers.putIfAbsent(provider.languages, provider)
        return object : AutoCloseable {
            override fun close() {
                providers.remove(provider.languages, provider)
            }
        }
    }

    fun provider(file: VirtualFile?): LanguageTestGenerationProvider? {
        // A null file, or an element without a containing virtual file, gives null.
        return file?.let {
            val fileLanguage = Language.fromVirtualFile(it)
            // When several registered sets contain the language, the provider returned depends on
            // the map's iteration order.
            return providers.entries.firstOrNull { entry ->
                entry.key.contains(fileLanguage)
            }?.value
        }
    }

    fun provider(element: PsiElement): LanguageTestGenerationProvider? {
        return provider(element.containingFile?.virtualFile)
    }

    fun queryFileNames(
        query: Query,
        handler: (List<VirtualFile>) -> Unit
    ): Job {
        return scope.launch {
            try {
                val service = query.project.getService(DumbService::class.java)
                service.runReadActionInSmartMode {
                    // Passing ensureActive lets the search stop as soon as the coroutine is
                    // cancelled. The handler runs inside the read action on the background thread.
                    handler.invoke(PsiUtil.queryFileNames(query.query, query.scope, this::ensureActive))
                }
            } catch (ce: CancellationException) {
                logger.info("Query cancelled!")
            } catch (t: Throwable) {
                logger.warn("Failed to query file names in project!", t)
                // Errors still reach the handler as an empty list, so callers get a callback in
                // every case except cancellation.
                handler.invoke(emptyList())
            }
        }
    }

    fun queryProject(
        query: Query,
        handler: (List<TestableElement>) -> Unit
    ): Job {
        return scope.launch {
            try {
                val service = query.project.getService(DumbService::class.java)
                service.runReadActionInSmartMode {
                    val testableElements = mutableListOf<TestableElement>()
                    // Results from every registered provider are concatenated, in the map's
                    // iteration order.
                    providers.values.forEach {
                        testableElements.addAll(it.queryProject(query, this::ensureActive))
                    }
                    handler.invoke(testableElements)
                }
            } catch (ce: CancellationException) {
                logger.info("Query cancelled!")
            } catch (t: Throwable) {
                logger.warn("Failed to query project!", t)
                handler.invoke(emptyList())
            }
        }
    }

    fun getBodyStrippingVisitor(file: VirtualFile?): PsiRecursiveElementVisitor? {
        return provider(file)?.bodyStrippingVisitor
    }

    override fun dispose() {
        // Cancelling the scope stops every in-flight query launched by this service.
        scope.cancel()
    }

    companion object {

        private val logger = Logger.getInstance(TestGenerationSupport::class.java)

        /**
         * Static entry point for callers without a service reference. A supplier that yields null
         * gives null, and a missing service throws RuntimeException naming the class and its
         * classloader.
         */
        fun provider(elementRef: Supplier<PsiElement?>): LanguageTestGenerationProvider? {
            return elementRef.get()?.let { element ->
                val support = ApplicationManager.getApplication().getService(TestGenerationSupport::class.java)
                    ?: throw RuntimeException("Cannot find service ${TestGenerationSupport::class.java.name} (classloader=${TestGenerationSupport::class.java.classLoader})")
                return support.provider(element)
            }
        }
    }
}
