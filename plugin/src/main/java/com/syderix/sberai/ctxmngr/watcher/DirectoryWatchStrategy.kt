/*
 * Contract for watching paths: register, unregister, poll changed paths, dispose.
 */
package com.syderix.sberai.ctxmngr.watcher

import java.nio.file.Path

interface DirectoryWatchStrategy {
    fun register(path: Path)
    fun unregister(path: Path)
    fun poll(callback: (Path) -> Unit)
    fun dispose()
}
