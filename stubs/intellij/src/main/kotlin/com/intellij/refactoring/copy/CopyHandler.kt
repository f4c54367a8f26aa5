// Stand-in for the IntelliJ Platform: copying files into a directory writes them there directly (no dialog).
package com.intellij.refactoring.copy

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

object CopyHandler {
    @JvmStatic fun doCopy(elements: Array<out PsiElement>, defaultTargetDirectory: PsiDirectory?) {
        val dir: VirtualFile = defaultTargetDirectory?.virtualFile ?: return
        for (file in elements.filterIsInstance<PsiFile>()) {
            val target = dir.findChild(file.name) ?: dir.createChildData(this, file.name)
            target.setBinaryContent(file.text.toByteArray(target.charset))
        }
    }
}
