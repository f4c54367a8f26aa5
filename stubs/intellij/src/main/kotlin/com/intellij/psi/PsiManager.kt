// Stand-in for the IntelliJ Platform: one PSI file per virtual file of the project, kept for the run.
package com.intellij.psi

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.impl.source.PsiDirectoryImpl
import com.intellij.psi.impl.source.PsiFileImpl
import java.util.concurrent.ConcurrentHashMap

open class PsiManager(val project: Project) {
    private val files = ConcurrentHashMap<VirtualFile, PsiFile>()
    private val directories = ConcurrentHashMap<VirtualFile, PsiDirectory>()

    open fun findFile(file: VirtualFile): PsiFile? =
        if (file.isDirectory || !file.isValid) null else files.getOrPut(file) { PsiFileImpl.create(this, file) }

    open fun findDirectory(file: VirtualFile): PsiDirectory? =
        if (!file.isDirectory || !file.isValid) null else directories.getOrPut(file) { PsiDirectoryImpl(this, file) }

    companion object {
        @JvmStatic fun getInstance(project: Project): PsiManager = project.getService(PsiManager::class.java)
    }
}

open class PsiDocumentManager(private val project: Project) {
    open fun getPsiFile(document: com.intellij.openapi.editor.Document): PsiFile? =
        com.intellij.openapi.fileEditor.FileDocumentManager.getInstance().getFile(document)?.let { PsiManager.getInstance(project).findFile(it) }

    open fun getDocument(file: PsiFile): com.intellij.openapi.editor.Document? =
        (file.virtualFile as VirtualFile?)?.let { com.intellij.openapi.fileEditor.FileDocumentManager.getInstance().getDocument(it) }

    /**
     * commitDocument does nothing in this stub, whereas the platform brings the PSI up to date
     * with the document's text.
     */
    open fun commitDocument(document: com.intellij.openapi.editor.Document) {}

    companion object {
        @JvmStatic fun getInstance(project: Project): PsiDocumentManager = project.getService(PsiDocumentManager::class.java)
    }
}

open class PsiFileFactory(private val project: Project) {
    open fun createFileFromText(name: String, language: com.intellij.lang.Language, text: CharSequence): PsiFile =
        PsiFileImpl.create(PsiManager.getInstance(project), com.intellij.testFramework.LightVirtualFile(name, language, text))

    open fun createFileFromText(text: CharSequence, original: PsiFile): PsiFile = createFileFromText(original.name, original.language, text)

    companion object {
        @JvmStatic fun getInstance(project: Project): PsiFileFactory = project.getService(PsiFileFactory::class.java)
    }
}
