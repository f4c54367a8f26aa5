package com.syderix.sberai.subagents.service

import com.intellij.openapi.fileEditor.impl.NonProjectFileWritingAccessExtension
import com.intellij.openapi.vfs.VirtualFile

/** Allows modification of files in the global agents directory. */
class GlobalSubagentsWritingAccessExtension : NonProjectFileWritingAccessExtension {

    /**
     * Write access depends on the path alone. Any file for which isGlobalAgentPath holds is
     * writable, even outside the project.
     */
    override fun isWritable(file: VirtualFile): Boolean {
        val path = file.toNioPath()
        return path.isGlobalAgentPath()
    }
}
