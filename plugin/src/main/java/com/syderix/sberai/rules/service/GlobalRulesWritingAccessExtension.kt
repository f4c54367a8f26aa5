package com.syderix.sberai.rules.service

import com.intellij.openapi.fileEditor.impl.NonProjectFileWritingAccessExtension
import com.intellij.openapi.vfs.VirtualFile

/**
 * Allows editing global rule files that are located outside the project.
 */
class GlobalRulesWritingAccessExtension : NonProjectFileWritingAccessExtension {

    override fun isWritable(file: VirtualFile): Boolean {
        val path = file.toNioPath()

        // Only global rule paths become writable; false leaves other non-project files to the
        // platform.
        return path.isGlobalRulePath()
    }
}
