// Stand-in for the IntelliJ Platform: listeners of VFS changes, told before and after a batch of events.
package com.intellij.openapi.vfs

import com.intellij.openapi.vfs.newvfs.events.VFileEvent

interface AsyncFileListener {
    fun prepareChange(events: List<VFileEvent>): ChangeApplier?

    interface ChangeApplier {
        fun afterVfsChange() {}
    }
}
