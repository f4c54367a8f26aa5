// Stand-in for the IntelliJ Platform.
package com.intellij.openapi.fileEditor.impl

import com.intellij.openapi.vfs.VirtualFile

interface NonProjectFileWritingAccessExtension {
    fun isWritable(file: VirtualFile): Boolean = false
    fun isNotWritable(file: VirtualFile): Boolean = false
}
