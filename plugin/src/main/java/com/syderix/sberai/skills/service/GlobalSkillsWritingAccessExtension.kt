/*
 * Lets the IDE edit non-project files without a read-only block.
 */
package com.syderix.sberai.skills.service

import com.intellij.openapi.fileEditor.impl.NonProjectFileWritingAccessExtension
import com.intellij.openapi.vfs.VirtualFile

class GlobalSkillsWritingAccessExtension : NonProjectFileWritingAccessExtension {
    override fun isWritable(file: VirtualFile): Boolean {
        // isGlobalSkillPath alone decides which files are writable.
        val path = file.toNioPath()
        return path.isGlobalSkillPath()
    }
}
