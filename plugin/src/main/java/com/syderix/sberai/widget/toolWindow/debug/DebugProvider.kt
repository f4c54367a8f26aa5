/*
 * Collects debug messages: each goes to the IDE log (warn when a throwable is given, else info)
 * and into a buffer, and flush hands that buffer to the registered DebugTab on the Swing event
 * thread.
 */
package com.syderix.sberai.widget.toolWindow.debug

import com.intellij.openapi.diagnostic.Logger
import javax.swing.SwingUtilities

object DebugProvider {
    private val buffer = ArrayDeque<String>()
    private const val LIMIT = 300
    private val logger = Logger.getInstance(DebugProvider::class.java)

    @Synchronized
    fun log(text: String, e: Throwable? = null) {
        val msg = if (e != null) {
            logger.warn(text, e)
            "$text $e"
        } else {
            logger.info(text)
            text
        }
        // While no tab is registered, the buffer holds at most LIMIT messages, dropping the oldest
        // first.
        while (buffer.size >= LIMIT) {
            buffer.removeFirst()
        }
        buffer.add(msg)
        flush()
    }

    @Synchronized
    fun flush() {
        DebugTab.instance?.let { tab ->
            val pending = buffer.toList()
            buffer.clear()
            SwingUtilities.invokeLater { pending.forEach(tab::addMessage) }
        }
    }
}
