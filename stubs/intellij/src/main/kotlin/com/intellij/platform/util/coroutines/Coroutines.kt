// Stand-in for the IntelliJ Platform.
package com.intellij.platform.util.coroutines

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

fun CoroutineScope.childScope(name: String, context: CoroutineContext = EmptyCoroutineContext, supervisor: Boolean = true): CoroutineScope {
    val parent = coroutineContext[Job]
    val job = if (supervisor) SupervisorJob(parent) else Job(parent)
    return CoroutineScope(coroutineContext + context + job + CoroutineName(name))
}

suspend fun <T> Collection<T>.forEachConcurrent(concurrency: Int = 64, action: suspend (T) -> Unit) {
    val items = Channel<T>(Channel.UNLIMITED)
    forEach { items.trySend(it) }
    items.close()
    coroutineScope {
        repeat(concurrency.coerceAtMost(size).coerceAtLeast(1)) {
            launch { for (item in items) action(item) }
        }
    }
}
