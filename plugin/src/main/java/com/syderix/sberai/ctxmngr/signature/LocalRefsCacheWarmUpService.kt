package com.syderix.sberai.ctxmngr.signature

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiFile
import com.intellij.util.concurrency.AppExecutorUtil
import org.jetbrains.concurrency.CancellablePromise
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap

/**
 * Прогрев кэша локальных ссылок при перемещении каретки в редакторе.
 *
 * Прогрев выполняется только при смене скоупа (метода) относительно
 * предыдущей обработанной позиции каретки в том же редакторе.
 */
@Service(Service.Level.PROJECT)
class LocalRefsCacheWarmUpService(private val project: Project) : Disposable {

    private val executor = AppExecutorUtil.getAppExecutorService()
    private val pendingWarmUp = ConcurrentHashMap<Editor, CancellablePromise<*>>()

    companion object {
        // Последний обработанный scopeId per Editor. Внутри того же скоупа прогрев пропускается.
        private val LAST_SCOPE_ID_KEY: Key<String> = Key.create("LocalRefsCache.lastScopeId")

        fun getInstance(project: Project): LocalRefsCacheWarmUpService =
            project.service<LocalRefsCacheWarmUpService>()
    }

    /**
     * Вызывается при перемещении каретки в редакторе. Отменяет предыдущую задачу
     * прогрева этого редактора и планирует новую в фоновом ReadAction.nonBlocking.
     *
     * [offset] — offset каретки из CaretEvent.
     */
    fun onCaretPositionChanged(editor: Editor, offset: Int) {
        if (ApplicationManager.getApplication().isUnitTestMode) return
        val document = editor.document
        val psiFile = PsiDocumentManager.getInstance(project).getPsiFile(document) ?: return
        val language = psiFile.language ?: return
        val provider = ClassSignatureProvider.forLanguage(language) ?: return

        // Cancelling the previous task means rapid caret moves leave at most one warm-up per
        // editor.
        pendingWarmUp.remove(editor)?.cancel()

        // Non-blocking read actions are restarted after write actions; smart mode waits until
        // indexing finishes.
        val promise = ReadAction
            .nonBlocking(Callable {
                // The file is looked up again because it can change or vanish between scheduling
                // and execution.
                val currentFile = PsiDocumentManager.getInstance(project).getPsiFile(document) ?: return@Callable
                warmUpIfNewScope(editor, currentFile, offset, provider)
            })
            .inSmartMode(project)
            .submit(executor)

        pendingWarmUp[editor] = promise
    }

    private fun warmUpIfNewScope(
        editor: Editor,
        psiFile: PsiFile,
        offset: Int,
        provider: ClassSignatureProvider
    ) {
        // An offset outside any method, or a method without a scope id, does nothing.
        val containingMethod = provider.getContainingMethod(psiFile, offset) ?: return
        val currentScopeId = provider.getScopeIdForMethod(containingMethod) ?: return

        // Тот же скоуп, что и при предыдущем вызове, — прогрев не нужен.
        val lastScopeId = editor.getUserData(LAST_SCOPE_ID_KEY)
        if (lastScopeId == currentScopeId) return

        // The scope is recorded before warming, so further moves inside the same method never
        // trigger it again.
        editor.putUserData(LAST_SCOPE_ID_KEY, currentScopeId)
        provider.warmUpLocalRefs(containingMethod)
    }

    /**
     * Вызывается при закрытии редактора. Отменяет висящую задачу прогрева.
     */
    fun onEditorReleased(editor: Editor) {
        // Removing the promise also drops the reference to the closed editor.
        pendingWarmUp.remove(editor)?.cancel()
    }

    override fun dispose() {
        // Project disposal cancels every warm-up still pending.
        for (promise in pendingWarmUp.values) {
            promise.cancel()
        }
    }
}
