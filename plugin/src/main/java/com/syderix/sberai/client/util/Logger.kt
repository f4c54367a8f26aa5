/*
 * Adds SLF4J logger helpers that build messages or throwables only when the matching level is
 * enabled. They can also log an exception twice: the message at info or warn, and the full stack
 * trace at debug. Computations can be wrapped so that any failure is logged and turned into a null
 * result, while cancellation still propagates.
 */
package com.syderix.sberai.client.util

import java.util.concurrent.CancellationException

import org.jetbrains.annotations.NonNls
import org.slf4j.Logger
import org.slf4j.LoggerFactory

val aiCodeSdkLogger: Logger = LoggerFactory.getLogger("aicode-sdk")

inline fun <reified T> logger(): Logger = LoggerFactory.getLogger(T::class.java)

inline fun Logger.debug(throwable: Throwable? = null, lazyMessage: () -> String) {
    if (isDebugEnabled) debug(lazyMessage(), throwable)
}

inline fun Logger.trace(@NonNls lazyMessage: () -> String) {
    if (isTraceEnabled) trace(lazyMessage())
}

fun Logger.infoWithDebug(t: Throwable) = infoWithDebug(t.toString(), t)

/**
 * The info line carries no stack trace; the throwable only shows up when debug is enabled for this
 * logger.
 */
fun Logger.infoWithDebug(message: String, t: Throwable) {
    info(message)
    debug(message, t)
}

fun Logger.warnWithDebug(t: Throwable) = warnWithDebug(t.toString(), t)

fun Logger.warnWithDebug(message: String, t: Throwable) {
    warn(message)
    debug(message, t)
}

inline fun Logger.traceThrowable(lazyThrowable: () -> Throwable) {
    if (isTraceEnabled) {
        lazyThrowable().let { trace(it.message, it) }
    }
}

/**
 * runCatching catches every Throwable, so any failure is logged at error level and the call
 * returns null.
 */
inline fun <T> Logger.runAndLogException(runnable: () -> T): T? = runCatching(runnable).getOrLogException(this)

fun <T> Result<T>.getOrLogException(logger: Logger): T? = getOrLogException { logger.error(it.message, it) }

/**
 * @return result value or `null` if [exceptionOrNull] is not null
 */
inline fun <T> Result<T>.getOrLogException(log: (Throwable) -> Unit): T? = also { exceptionOrNull()?.run {
    // Rethrowing cancellation keeps coroutine cancellation from being swallowed and reported as an
    // error.
    if (this is CancellationException) throw this
    log(this)
} }.getOrNull()
