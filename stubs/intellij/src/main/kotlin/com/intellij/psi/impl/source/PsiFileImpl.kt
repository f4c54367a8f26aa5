// Stand-in for the IntelliJ Platform: PSI files over virtual files (document text, language by file type, no children).
package com.intellij.psi.impl.source

import com.intellij.lang.Language
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.LanguageFileType
import com.intellij.openapi.fileTypes.PlainTextLanguage
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.FileViewProvider
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiFileFactory
import com.intellij.psi.PsiJavaFile
import com.intellij.psi.PsiManager
import com.intellij.psi.PsiReference
import com.intellij.psi.impl.PsiElementBase
import com.intellij.psi.impl.platformNull
import com.intellij.testFramework.LightVirtualFile
import com.jetbrains.python.psi.PyFile
import org.jetbrains.kotlin.psi.KtFile

/**
 * PsiFileImpl wraps a virtual file as a PSI file whose text is the document's, or else the file's
 * bytes, and whose language comes from the light file or the file type. It builds no syntax tree,
 * so it has no children, whereas the platform's files are parsed.
 */
open class PsiFileImpl(private val manager: PsiManager, override val virtualFile: VirtualFile, override val language: Language) :
    PsiElementBase(), PsiFile {
    private val document: Document? get() = FileDocumentManager.getInstance().getDocument(virtualFile)
    override val elementTypeName: String get() = "FILE"
    override val project: Project get() = manager.project
    override val name: String get() = virtualFile.name
    override val text: String get() = document?.text ?: String(virtualFile.contentsToByteArray(), virtualFile.charset)
    override val fileDocument: Document get() = document ?: platformNull()
    override val containingFile: PsiFile get() = this
    override val originalFile: PsiFile get() = this
    override val containingDirectory: PsiDirectory get() = virtualFile.parent?.let(manager::findDirectory) ?: platformNull()
    override val parent: PsiElement get() = containingDirectory
    override val fileType: FileType get() = virtualFile.fileType
    override val modificationStamp: Long get() = document?.modificationStamp ?: virtualFile.modificationStamp
    override val isValid: Boolean get() = virtualFile.isValid
    override val viewProvider: FileViewProvider = object : FileViewProvider {
        override val virtualFile: VirtualFile get() = this@PsiFileImpl.virtualFile
        override val document: Document get() = fileDocument
        override fun findElementAt(offset: Int) = this@PsiFileImpl.findElementAt(offset)
        override fun findReferenceAt(offset: Int) = this@PsiFileImpl.findReferenceAt(offset)
    }
    /**
     * findElementAt and findReferenceAt always give null in this stub, whereas the platform
     * returns the leaf element or reference at that offset.
     */
    override fun findElementAt(offset: Int): PsiElement? = null
    override fun findReferenceAt(offset: Int): PsiReference? = null
    override fun accept(visitor: PsiElementVisitor) = visitor.visitFile(this)
    override fun copy(): PsiElement = PsiFileFactory.getInstance(project).createFileFromText(name, language, text)
    override fun toString() = "PsiFile:$name"

    companion object {
        fun create(manager: PsiManager, file: VirtualFile): PsiFile {
            val language = (file as? LightVirtualFile)?.language ?: (file.fileType as? LanguageFileType)?.language ?: PlainTextLanguage.INSTANCE
            return when (language.id) {
                "JAVA" -> object : PsiFileImpl(manager, file, language), PsiJavaFile {}
                "kotlin" -> KtFile(manager, file, language)
                "Python" -> object : PsiFileImpl(manager, file, language), PyFile {}
                else -> PsiFileImpl(manager, file, language)
            }
        }
    }
}

class PsiDirectoryImpl(private val manager: PsiManager, override val virtualFile: VirtualFile) : PsiElementBase(), PsiDirectory {
    override val elementTypeName: String get() = "DIRECTORY"
    override val project: Project get() = manager.project
    override val language: Language get() = PlainTextLanguage.INSTANCE
    override val name: String get() = virtualFile.name
    override val text: String get() = ""
    override val parent: PsiElement get() = virtualFile.parent?.let(manager::findDirectory) ?: platformNull()
    override val containingFile: PsiFile get() = platformNull()
    override val isValid: Boolean get() = virtualFile.isValid
    override val files: Array<PsiFile> get() = virtualFile.children.mapNotNull(manager::findFile).toTypedArray()
    override fun toString() = "PsiDirectory:${virtualFile.path}"
}
