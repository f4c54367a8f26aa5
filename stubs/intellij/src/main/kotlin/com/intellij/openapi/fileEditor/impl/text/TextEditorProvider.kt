// Stand-in for the IntelliJ Platform: the plain text editor of a file.
package com.intellij.openapi.fileEditor.impl.text

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorPolicy
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile
import javax.swing.JComponent

open class TextEditorProvider : FileEditorProvider {
    override fun accept(project: Project, file: VirtualFile): Boolean = !file.isDirectory
    override fun getEditorTypeId(): String = "text-editor"
    override fun getPolicy(): FileEditorPolicy = FileEditorPolicy.NONE

    override fun createEditor(project: Project, file: VirtualFile): FileEditor {
        val document = FileDocumentManager.getInstance().getDocument(file) ?: DocumentImpl("")
        val editor = EditorFactory.getInstance().createEditor(document, project, file, !file.isWritable)
        return object : UserDataHolderBase(), TextEditor {
            override val editor: Editor = editor
            override val component: JComponent get() = editor.component
            override val preferredFocusedComponent: JComponent get() = editor.contentComponent
            override val name: String get() = "Text"
            override val file: VirtualFile get() = file
            override val isModified: Boolean get() = FileDocumentManager.getInstance().isFileModified(file)
            override val isValid: Boolean get() = file.isValid
            // Closing the editor writes its document to the file at once; the platform leaves
            // saving to its own save triggers.
            override fun dispose() {
                FileDocumentManager.getInstance().saveDocument(document)
                EditorFactory.getInstance().releaseEditor(editor)
            }
        }
    }

    companion object {
        private val instance = TextEditorProvider()
        @JvmStatic fun getInstance(): TextEditorProvider = instance
    }
}
