// Stand-in for the IntelliJ Platform: a PSI file carries its file's text and language (no parser).
package com.intellij.psi

import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.vfs.VirtualFile

interface PsiFile : PsiNamedElement {
    override val name: String
    /**
     * Non-null here; IntelliJ's PsiFile may return a null virtual file or directory.
     */
    val virtualFile: VirtualFile
    val originalFile: PsiFile
    val containingDirectory: PsiDirectory
    val viewProvider: FileViewProvider
    val fileDocument: Document
    val fileType: FileType
    val modificationStamp: Long
    fun findElementAt(offset: Int): PsiElement?
    fun findReferenceAt(offset: Int): PsiReference?
}

interface PsiDirectory : PsiNamedElement {
    override val name: String
    val virtualFile: VirtualFile
    val files: Array<PsiFile>
}

interface FileViewProvider {
    val virtualFile: VirtualFile
    val document: Document
    fun findElementAt(offset: Int): PsiElement?
    fun findReferenceAt(offset: Int): PsiReference?
}
