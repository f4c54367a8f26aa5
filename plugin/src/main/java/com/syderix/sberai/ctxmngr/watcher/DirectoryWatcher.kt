/*
 * Runs a polling loop on a pooled thread that drains events from a DirectoryTreeWatcher and passes
 * each non-empty batch to the callback, idling in 10 ms sleeps while isEnabled returns false.
 * Paths are added and removed through that same watcher, and close interrupts the loop before
 * closing the watcher.
 */
package com.syderix.sberai.ctxmngr.watcher

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import java.io.Closeable
import java.nio.file.Path
import java.util.concurrent.Future

class DirectoryWatcher(
  private val isEnabled: () -> Boolean,
  private val callback: (Collection<DirectoryTreeWatcher.Event>) -> Unit
): Closeable {
  private val watcher = DirectoryTreeWatcher()
  private var future: Future<*>? = null

  fun start() {
    future = ApplicationManager.getApplication().executeOnPooledThread {
      val events = ArrayList<DirectoryTreeWatcher.Event>()
      while (!Thread.currentThread().isInterrupted) {
        if (isEnabled()) {
          events.clear()
          try {
            watcher.poll(events::add)
          } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
          } catch (e: Exception) {
            // A failed poll (e.g. a directory removed before registration) is logged and polling continues.
            Logger.getInstance(DirectoryWatcher::class.java).warn(e)
          }
          if (events.isNotEmpty())
            // A copy is passed because the buffer is cleared and refilled on the next poll.
            callback(events.toList())
        } else
          Thread.sleep(10)
      }
    }
  }

  fun register(path: Path) {
    watcher.add(path)
  }

  fun unregister(path: Path) {
    watcher.remove(path)
  }

  override fun close() {
    future?.cancel(true)
    watcher.close()
  }
}
