// Stand-in for the IntelliJ Platform: a change of a file in the VFS.
package com.intellij.openapi.vfs.newvfs.events

import com.intellij.openapi.vfs.VirtualFile

abstract class VFileEvent {
    abstract val file: VirtualFile?
}
