// Stand-in for the IntelliJ Platform: Kotlin helpers for read, write and UI actions.
package com.intellij.openapi.application

import com.intellij.openapi.project.Project
import javax.swing.SwingUtilities
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.swing.Swing

/**
 * No lock is taken here, while the platform holds the read lock.
 */
fun <T> runReadAction(action: () -> T): T = action()

fun <T> runWriteAction(action: () -> T): T = action()

fun invokeLater(modalityState: ModalityState? = null, runnable: () -> Unit) = SwingUtilities.invokeLater(runnable)

fun <T> invokeAndWaitIfNeeded(modalityState: ModalityState? = null, runnable: () -> T): T {
    if (SwingUtilities.isEventDispatchThread()) return runnable()
    var result: Result<T>? = null
    SwingUtilities.invokeAndWait { result = runCatching(runnable) }
    return result!!.getOrThrow()
}

suspend fun <T> readAction(action: () -> T): T = action()

/**
 * This runs at once, while the platform first waits for indexing to end.
 */
suspend fun <T> smartReadAction(project: Project, action: () -> T): T = action()

suspend fun <T> writeAction(action: () -> T): T = action()

@Suppress("UnusedReceiverParameter")
val Dispatchers.EDT: CoroutineContext get() = Dispatchers.Swing

class TransactionGuard private constructor() {
    val isWritingAllowed: Boolean get() = true
    fun submitTransactionAndWait(runnable: Runnable) = invokeAndWaitIfNeeded { runnable.run() }

    companion object {
        private val instance = TransactionGuard()
        @JvmStatic fun getInstance(): TransactionGuard = instance
    }
}
