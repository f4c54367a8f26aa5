// Stand-in for the IntelliJ Platform: logs through java.util.logging.
package com.intellij.openapi.diagnostic

import java.util.logging.Level

open class Logger(private val delegate: java.util.logging.Logger) {
    val isDebugEnabled: Boolean get() = delegate.isLoggable(Level.FINE)
    val isTraceEnabled: Boolean get() = delegate.isLoggable(Level.FINEST)

    fun trace(message: String?) = delegate.finest(message)
    fun trace(t: Throwable?) = delegate.log(Level.FINEST, t?.message, t)
    fun debug(message: String?) = delegate.fine(message)
    fun debug(t: Throwable?) = delegate.log(Level.FINE, t?.message, t)
    fun debug(message: String?, t: Throwable?) = delegate.log(Level.FINE, message, t)
    fun debug(message: String?, vararg details: Any?) = delegate.fine(message + details.joinToString(""))
    fun info(message: String?) = delegate.info(message)
    fun info(t: Throwable?) = delegate.log(Level.INFO, t?.message, t)
    fun info(message: String?, t: Throwable?) = delegate.log(Level.INFO, message, t)
    fun warn(message: String?) = delegate.warning(message)
    fun warn(t: Throwable?) = delegate.log(Level.WARNING, t?.message, t)
    fun warn(message: String?, t: Throwable?) = delegate.log(Level.WARNING, message, t)
    fun warnWithDebug(t: Throwable) = if (isDebugEnabled) warn(t) else warn(t.toString())
    /**
     * Only logs at SEVERE; nothing reaches an IDE error reporter as it would in IntelliJ.
     */
    fun error(message: String?) = delegate.severe(message)
    fun error(t: Throwable?) = delegate.log(Level.SEVERE, t?.message, t)
    fun error(message: String?, t: Throwable?) = delegate.log(Level.SEVERE, message, t)
    fun error(message: String?, vararg details: String?) = delegate.severe(message + details.joinToString("\n", "\n"))
    fun error(message: String?, t: Throwable?, vararg details: String?) = delegate.log(Level.SEVERE, message + details.joinToString("\n", "\n"), t)

    companion object {
        @JvmStatic fun getInstance(category: String): Logger = Logger(java.util.logging.Logger.getLogger(category))
        @JvmStatic fun getInstance(cls: Class<*>): Logger = getInstance("#" + cls.name)
    }
}

inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)

inline fun Logger.debug(e: Exception? = null, lazyMessage: () -> String) { if (isDebugEnabled) debug(lazyMessage(), e) }

inline fun Logger.trace(lazyMessage: () -> String) { if (isTraceEnabled) trace(lazyMessage()) }

inline fun Logger.runAndLogException(runnable: () -> Unit) { try { runnable() } catch (e: Exception) { error(e) } }
